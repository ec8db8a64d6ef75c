package com.altatix.codemap.knowledge

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.TypeLink
import com.altatix.codemap.CodeMap

/**
 * Where a type lives and which files use it, built from the type links, the function owners and
 * the call edges of the graph.
 */
class Footprints(
    private val map: CodeMap,
    typeLinks: List<TypeLink>,
    edges: List<FlowEdge>,
) {
    /** Where a type is declared: simple type name → file ids, from the type links + function owners. */
    private val declaring = HashMap<String, MutableSet<String>>()

    /** Which files NAME a type (the source of a type link to it), with a count. */
    private val naming = HashMap<String, MutableMap<String, Int>>()

    /** Which files CALL a type's functions from another file, with a count. */
    private val calling = HashMap<String, MutableMap<String, Int>>()

    init {
        // Only the part after the last dot is kept, so "a.b.Foo" and "c.Foo" both count as "Foo".
        val simpleName = { e: TypeLink -> e.name.substringAfterLast('.') }

        // Declaration from the type links: the link's target file declares the type.
        for (e in typeLinks) declaring.getOrPut(simpleName(e)) { HashSet() }.add(e.to)

        // Declaration fallback: the file of every function owned by a type.
        for (fn in map.functions.values) if (fn.owner.isNotEmpty()) declaring.getOrPut(fn.owner) { HashSet() }.add(fn.file)

        // Naming: the source file of each type link counts as a mention of that type.
        for (e in typeLinks) naming.getOrPut(simpleName(e)) { HashMap() }.merge(e.from, 1) { a, b -> a + b }

        // Calling: files that call an owner's functions, ignoring calls within the same file.
        for (e in edges) {
            if (e.type != "call") continue
            // Edges whose ends are not known functions are ignored.
            val callee = map.functions[e.to] ?: continue
            val caller = map.functions[e.from] ?: continue
            // An empty owner means a function outside any type; same-file calls are skipped so a
            // type's own file never counts as a caller.
            if (callee.owner.isEmpty() || caller.file == callee.file) continue
            calling.getOrPut(callee.owner) { HashMap() }.merge(caller.file, 1) { a, b -> a + b }
        }
    }

    /** The subset of [names] that resolve to a declaring file present in the map. */
    fun declared(names: Collection<String>): List<String> =
        names.filter { declaring[it]?.any(map.files::containsKey) == true }

    /**
     * Files associated with the given types, ordered: declaring files first (sorted), then the
     * other files that name or call the types, most frequent first.
     */
    fun of(aliases: Collection<String>): List<String> {
        val declared = aliases.flatMap { declaring[it].orEmpty() }.filter(map.files::containsKey)
            .distinct().sorted()
        val seen = HashMap<String, Int>() // file -> total mention count
        // Naming and calling counts are summed per file.
        for (n in aliases) {
            // Counts for one file add up across aliases and both maps, e.g. 2 namings plus 3 calls
            // give 5.
            naming[n]?.forEach { (f, c) -> seen.merge(f, c) { a, b -> a + b } }
            calling[n]?.forEach { (f, c) -> seen.merge(f, c) { a, b -> a + b } }
        }
        // Declaring files are dropped so no file appears twice, and ties in count fall back to
        // file id order, which keeps the result stable between runs.
        val users = seen.entries
            .filter { it.key in map.files && it.key !in declared }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
        return declared + users
    }
}
