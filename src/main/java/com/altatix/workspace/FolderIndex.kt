/*
 * Builds the cross-file picture of one scan: each IndexedFile holds a file as read, and
 * FolderIndex derives symbols with unique ids, call edges, type links, entry points and search
 * chunks from them. The eager properties are initialised top to bottom, so byName must stay above
 * edges and typeLinks, whose initialisers call resolve and placed, which read it. Calls are
 * matched to declarations by name only, narrowed by language family, owner, file, folder, imports
 * and argument count, and each link carries a confidence label naming the rule that chose it. The
 * entries and chunks are lazy and are built on first use.
 */
package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TypeLink

/** One file of the folder as last read; [text] and [read] only for source files. */
internal class IndexedFile(
    val path: String,
    val size: Long,
    val modified: Long,
    val language: String?,
    val text: String?,
    val hash: String?,
    val read: SourceRead?,
) {
    /**
     * A null text gives no lines, but an empty text gives one empty line, since lines() splits on
     * line breaks.
     */
    val lines: List<String> by lazy { text?.lines().orEmpty() }
    /**
     * Top-level files have the folder "", so placed treats all of them as one folder.
     */
    val folder: String get() = path.substringBeforeLast('/', "")
}

/**
 * The index of one snapshot of the folder: the declared symbols, the call edges resolved
 * by name, the type links between files, the entry functions and the search chunks.
 */
internal class FolderIndex(val files: List<IndexedFile>) {

    /**
     * The family joins languages that FAMILIES groups, so a Kotlin call can resolve to a Java
     * method; any other language is its own family.
     */
    class Symbol(val id: String, val file: IndexedFile, val declared: Declared) {
        val family: String? = file.language?.let { FAMILIES[it] ?: it }
        val response = SymbolResponse(
            id = id, name = declared.name, owner = declared.owner, kind = declared.kind, file = file.path,
            startLine = declared.startLine, endLine = declared.endLine, callable = declared.callable,
            signature = declared.signature,
        )
        val node = FlowNode(
            id = id, label = declared.name, owner = declared.owner, file = file.path, kind = declared.kind,
            startLine = declared.startLine, endLine = declared.endLine,
        )
    }

    /**
     * Keyed by the slash-separated path relative to the root, which is also the key of symbols.
     */
    val byPath: Map<String, IndexedFile> = files.associateBy { it.path }

    /** Each file's symbols, in the order the file declares them. */
    val symbols: Map<String, List<Symbol>> = files.filter { it.read != null }.associate { file ->
        val seen = HashMap<String, Int>()
        // read is non-null here because of the filter above, and the list keeps the declared
        // order, so a Call.caller index picks the same declaration in this list.
        file.path to file.read!!.declared.map { d ->
            val n = seen.merge(d.qualified, 1, Int::plus)!!
            // Repeated qualified names in one file get a counter: two overloads of Foo.bar in a.kt
            // become "a.kt#Foo.bar" and "a.kt#Foo.bar~2".
            Symbol("${file.path}#${d.qualified}" + if (n > 1) "~$n" else "", file, d)
        }
    }
    val byId: Map<String, Symbol> = symbols.values.flatten().associateBy { it.id }
    /**
     * All declarations by simple name, across every file and language; callers narrow by family,
     * owner and file.
     */
    private val byName: Map<String, List<Symbol>> = byId.values.groupBy { it.declared.name }

    /**
     * One edge per call that resolves; calls with no single clear target are dropped rather than
     * guessed.
     */
    val edges: List<FlowEdge> = symbols.flatMap { (path, own) ->
        byPath.getValue(path).read!!.calls.mapNotNull { call ->
            val caller = own[call.caller]
            // The confidence is the rule that picked the target, such as "same-owner" or
            // "unique-name".
            resolve(call, caller)?.let { (target, confidence) ->
                FlowEdge(from = caller.id, to = target.id, type = "call", confidence = confidence, line = call.line)
            }
        }
    }
    /**
     * Only ids with at least one edge are keys, so a null lookup means none; entries relies on
     * this for "nothing calls it".
     */
    val outgoing: Map<String, List<FlowEdge>> = edges.groupBy { it.from }
    val incoming: Map<String, List<FlowEdge>> = edges.groupBy { it.to }

    /** Type names written in one file and declared in another, one link per file and type. */
    val typeLinks: List<TypeLink> = symbols.keys.flatMap { path ->
        val file = byPath.getValue(path)
        // Only names that match a type are kept, and a name the file declares itself is taken as
        // local. distinctBy then keeps the first use of each target type per file.
        file.read!!.names.mapNotNull { use ->
            val types = byName[use.name].orEmpty().filter { !it.declared.callable }
            if (types.any { it.file === file }) null else placed(types, file)?.let { (type, confidence) ->
                TypeLink(
                    from = path, to = type.file.path, toId = type.id, name = use.name, line = use.line,
                    kind = use.kind, confidence = confidence,
                )
            }
        }.distinctBy { it.toId }
    }

    /**
     * A file that was not parsed reports 0 symbols.
     */
    fun response(file: IndexedFile) = IndexedFileResponse(
        path = file.path, language = file.language, lines = file.lines.size, hash = file.hash,
        symbols = symbols[file.path]?.size ?: 0,
    )

    /** Declarations named [name] (or `Owner.name`), as seen from [from]. */
    fun resolve(name: String, from: IndexedFile?): Symbol? {
        // "a.b.Foo.bar" gives simple "bar" and owner "Foo", while "bar" gives owner "", which
        // turns the owner filter off.
        val simple = name.substringAfterLast('.')
        val owner = name.substringBeforeLast('.', "").substringAfterLast('.')
        val named = byName[simple].orEmpty().filter { owner.isEmpty() || it.declared.owner == owner }
        // Without a file to look from, only a name with exactly one match resolves.
        if (from == null) return named.singleOrNull()
        return named.firstOrNull { it.file === from } ?: placed(named, from)?.first
    }

    /**
     * The one declaration among [named] that [from] means: the one it imports, one in its own
     * folder, or the only one; with how sure that is.
     */
    private fun placed(named: List<Symbol>, from: IndexedFile): Pair<Symbol, String>? {
        // Candidates from other language families are dropped, since they cannot be what this file
        // means.
        val family = from.language?.let { FAMILIES[it] ?: it }
        val same = named.filter { it.family == family }
        if (same.isEmpty()) return null
        val near = same.filter { it.file.folder == from.folder }
        return when {
            // Every candidate has the same name, so the first one's name stands for all. An
            // imported name prefers a copy in the same folder, else the first in file order.
            same.first().declared.name in from.read?.imported.orEmpty() -> (near.firstOrNull() ?: same.first()) to "import"
            near.isNotEmpty() -> near.first() to "same-package"
            // Two or more same-family candidates with no import and none nearby are ambiguous, so
            // the result is null.
            same.size == 1 -> same.first() to "unique-name"
            else -> null
        }
    }

    /** The function or type a call means, and how sure that is. */
    private fun resolve(call: Call, caller: Symbol): Pair<Symbol, String>? {
        // The rules run in order and the first that finds a target wins, so earlier rules carry
        // stronger labels.
        val named = byName[call.name].orEmpty().filter { it.family == caller.family }
        val functions = named.filter { it.declared.callable }
        val types = named.filter { !it.declared.callable }
        val owner = caller.declared.owner
        // A call with no receiver, or on this, self or cls, first looks in the caller's own type
        // in the same file.
        val implicit = call.receiver == null || call.receiver in SELF
        if (implicit) {
            functions.firstOrNull { it.file === caller.file && it.declared.owner == owner }?.let { return it to "same-owner" }
        }
        if (call.receiver == null) {
            // A bare call can also mean a top-level function of the same file.
            functions.firstOrNull { it.file === caller.file && it.declared.owner.isEmpty() }?.let { return it to "same-owner" }
        }
        // A receiver that names a type, as in Foo.create(), picks a method owned by Foo,
        // preferring the caller's file. A receiver of "?" never names a type.
        if (call.receiver != null && byName[call.receiver].orEmpty().any { !it.declared.callable }) {
            functions.filter { it.declared.owner == call.receiver }.let { on ->
                (on.firstOrNull { it.file === caller.file } ?: on.firstOrNull())?.let { return it to "receiver-type" }
            }
        }
        // A constructor or bare call may name a type. A type in the same file is labelled
        // "same-owner", which, like "import" and "same-package", is reported as "receiver-type";
        // only "unique-name" is kept as it is.
        if (call.constructs || call.receiver == null) {
            (types.firstOrNull { it.file === caller.file }?.let { it to "same-owner" } ?: placed(types, caller.file))
                ?.let { (type, confidence) -> return type to if (confidence == "unique-name") confidence else "receiver-type" }
        }
        // One same-named function in the family wins outright, labelled "import" when the file
        // imports the name.
        functions.singleOrNull()?.let { return it to if (call.name in caller.file.read?.imported.orEmpty()) "import" else "unique-name" }
        // Overloads are split by arity: exactly one function whose parameter count equals the
        // argument count is needed.
        return functions.filter { it.declared.parameters == call.arguments }.singleOrNull()?.let { it to "direct-arguments" }
    }

    /**
     * Where runs start: `main` functions, handlers marked by an annotation, and functions that
     * nothing calls but that reach many others; each with how many functions it reaches.
     */
    val entries: List<FlowEntry> by lazy {
        // Breadth-first over outgoing edges; seen::add keeps each id once, so cycles end the loop.
        // For a→b, b→c and a→c, reach(a) is 2.
        fun reach(id: String): Int {
            val seen = hashSetOf(id)
            var frontier = listOf(id)
            while (frontier.isNotEmpty()) frontier = frontier.flatMap { outgoing[it].orEmpty() }.map { it.to }.filter(seen::add)
            return seen.size - 1
        }
        // Functions in files that TEST matches cannot be entries.
        val callable = byId.values.filter { it.declared.callable && !TEST.containsMatchIn(it.file.path) }
        val reaches = HashMap<String, Int>()
        // Reach is computed only for functions with outgoing calls; the rest count as 0.
        for (s in callable) if (outgoing[s.id] != null) reaches[s.id] = reach(s.id)
        // Mains come first, then handlers and roots, each sorted by reach. distinctBy keeps a
        // symbol's first reason, and the list is cut at MAX_ENTRIES.
        val mains = callable.filter { it.declared.name == "main" }.map { it to "main function" }
        val handlers = callable.mapNotNull { s ->
            s.declared.annotations.firstOrNull { ENTRY_MARK.containsMatchIn(it) }?.let { s to "handler marked $it" }
        }
        // A root needs no callers and a reach of at least ROOT_REACH, so small helpers that
        // nothing calls are left out.
        val roots = callable.filter { incoming[it.id] == null && (reaches[it.id] ?: 0) >= ROOT_REACH }
            .map { it to "calls into ${reaches[it.id]} functions; nothing calls it" }
        (mains + handlers.sortedByDescending { reaches[it.first.id] } + roots.sortedByDescending { reaches[it.first.id] })
            .distinctBy { it.first.id }
            .take(MAX_ENTRIES)
            .map { (s, why) ->
                FlowEntry(
                    symbolId = s.id, label = s.declared.qualified, file = s.file.path, line = s.declared.startLine,
                    reach = reaches[s.id] ?: 0, why = why,
                )
            }
    }

    /**
     * start and end are 1-based and inclusive. name is the function, the enclosing type or the
     * file path, and search scores it.
     */
    private class Chunk(val file: IndexedFile, val start: Int, val end: Int, val symbolId: String?, val name: String)

    // Every function is one chunk; the lines around them are cut into windows.
    private val chunks: List<Chunk> by lazy {
        /**
         * Source files that did not parse still get windows, just no function chunks.
         */
        files.filter { it.language != null && it.text != null }.flatMap { file ->
            val own = symbols[file.path].orEmpty()
            val functions = own.filter { it.declared.callable }
            // Indexed by 1-based line, with spare slots so a function ending on the last line
            // fits; lines past the array are skipped.
            val covered = BooleanArray(file.lines.size + 2)
            functions.forEach { f -> (f.declared.startLine..f.declared.endLine).forEach { if (it < covered.size) covered[it] = true } }
            // Uncovered lines are grouped into runs of consecutive lines, at most WINDOW long.
            val windows = (1..file.lines.size).filter { !covered[it] }
                .fold(mutableListOf<IntRange>()) { runs, line ->
                    val last = runs.lastOrNull()
                    if (last != null && last.last == line - 1 && last.count() < WINDOW) runs[runs.lastIndex] = last.first..line
                    else runs += line..line
                    runs
                }
            // Function chunks come before windows, so they win search ties. A window takes the
            // last type in declaration order that holds all of it, which is the innermost, and
            // otherwise takes the file path as its name.
            functions.map { Chunk(file, it.declared.startLine, it.declared.endLine, it.id, it.declared.name) } +
                windows.map { w ->
                    val inside = own.lastOrNull { !it.declared.callable && it.declared.startLine <= w.first && w.last <= it.declared.endLine }
                    Chunk(file, w.first, w.last, inside?.id, inside?.declared?.name ?: file.path)
                }
        }
    }

    /** Chunks holding the query's words: most words first, then most uses, names counting more. */
    fun search(query: String, limit: Int): List<SearchHit> {
        // "Get user_id!" becomes ["get", "user_id"], and one-letter terms are dropped.
        val terms = query.lowercase().split(Regex("[^\\p{L}\\p{N}_]+")).filter { it.length >= 2 }.distinct()
        if (terms.isEmpty()) return emptyList()
        // Terms are matched literally, not as patterns, and in any case.
        val patterns = terms.map { Regex(Regex.escape(it), RegexOption.IGNORE_CASE) }
        return chunks.asSequence().mapNotNull { chunk ->
            val lines = chunk.file.lines.subList(chunk.start - 1, chunk.end.coerceAtMost(chunk.file.lines.size))
            var matched = 0
            var score = 0
            // Each term adds its uses, capped at MAX_USES, plus NAME_SCORE if the chunk name holds
            // it. For "user" used 8 times in a chunk named "loadUser", the term adds 5 + 5 = 10.
            terms.forEachIndexed { i, term ->
                val uses = lines.sumOf { line -> patterns[i].findAll(line).count() }
                val named = chunk.name.lowercase().contains(term)
                if (uses > 0 || named) matched++
                score += uses.coerceAtMost(MAX_USES) + if (named) NAME_SCORE else 0
            }
            // Chunks that match no term are dropped. The sort is stable, so ties keep chunk order.
            if (matched == 0) null else Triple(chunk, matched, score)
        }.sortedWith(compareByDescending<Triple<Chunk, Int, Int>> { it.second }.thenByDescending { it.third })
            .take(limit)
            .map { (c, _, _) -> SearchHit(file = c.file.path, startLine = c.start, endLine = c.end, symbolId = c.symbolId) }
            .toList()
    }

    private companion object {
        // Languages that call into each other's declarations.
        val FAMILIES = mapOf("java" to "jvm", "kotlin" to "jvm", "scala" to "jvm", "javascript" to "js", "typescript" to "js", "tsx" to "js", "cpp" to "c")
        /**
         * A receiver of one of these words counts as a call on the caller's own type.
         */
        val SELF = setOf("this", "self", "cls")
        /**
         * Matched against the relative path, for test folders and test-named files.
         */
        val TEST = Regex("""(^|/)(test|tests|spec|__tests__)/|(Test|Tests|Spec)\.\w+$|[._-](test|spec)\.\w+$|(^|/)test_[^/]*$""")
        /**
         * Matched against each annotation's text, which is cut to 80 characters.
         */
        val ENTRY_MARK = Regex("""Mapping\b|\broute\b|\.(get|post|put|patch|delete)\(|@(Get|Post|Put|Patch|Delete|Path|Scheduled|KafkaListener|EventListener|Command)\b""")
        /**
         * The least reach a function nobody calls needs to count as an entry.
         */
        const val ROOT_REACH = 3
        const val MAX_ENTRIES = 40
        /**
         * The most lines in one window chunk.
         */
        const val WINDOW = 40
        /**
         * Caps a term's counted uses per chunk, so repetition alone cannot outrank matching more
         * terms.
         */
        const val MAX_USES = 5
        const val NAME_SCORE = 5
    }
}
