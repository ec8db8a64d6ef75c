/*
 * Checks whether a key path in JSON files holds an exact value, following relative `extends`
 * chains. `find` reads each matching file through JsonDoc and compares the value at `path`. It
 * then accepts an `extends` entry starting with a listed base prefix as evidence, or else follows
 * the first relative entry, which `relative` resolves against the current file's folder.
 */
package com.altatix.codemap.health.probe.common

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec

/**
 * A key in a JSON file set to an exact value. The search starts at each file whose name matches and follows
 * relative `extends` entries up the chain, so the evidence names the file that states the value.
 */
data class JsonKeyProbe(
    val prefix: String,
    val path: List<String>,
    val value: String,
    override val looksFor: String,
    /** Prefixes of `extends` entries that count as evidence on their own. */
    val bases: Set<String> = emptySet(),
) : Probe {

    override fun find(at: ProjectFiles): HealthEvidence? {
        for (start in at.alongWhere(::named)) {
            var document: String? = start
            val visited = HashSet<String>()
            // `visited.add` returns false on a repeat, so an `extends` cycle ends the walk instead
            // of looping.
            while (document != null && visited.add(document)) {
                val tree = JsonDoc.read(at.folder, document) ?: break
                tree.at(*path.toTypedArray())?.let { node ->
                    if (node.value == value) {
                        return HealthEvidence(document, node.line, "`${path.last()}: $value`")
                    }
                }
                val inherits = tree["extends"]?.strings.orEmpty()
                // This runs after the value check, so a file that states the value itself is
                // reported before one of its bases.
                inherits.firstOrNull { base -> bases.any { base.startsWith(it) } }?.let {
                    return HealthEvidence(document, tree["extends"]!!.line, "extends `$it`")
                }
                // For example, "a/b/tsconfig.json" with "../base" resolves to "a/base", then gains
                // ".json".
                val relative = inherits.firstOrNull { it.startsWith(".") }
                    ?.let { relative(document, it) }
                    ?.let { if (it.endsWith(".json")) it else "$it.json" }
                // A target that is not in the folder ends this chain, and the next start file is
                // tried.
                document = relative?.takeIf { at.folder.has(it) }
            }
        }
        return null
    }

    /**
     * With no matching file, the first two `chain` entries are reported instead, with an empty one
     * shown as ".".
     */
    override fun looked(at: ProjectFiles): List<String> =
        at.alongWhere(::named).ifEmpty { at.chain.take(2).map { it.ifEmpty { "." } } }

    private fun named(name: String): Boolean = name.startsWith(prefix) && name.endsWith(".json")

    object Kind : ProbeKind {
        override val id = "json-key"

        override fun read(spec: ProbeSpec): Probe = JsonKeyProbe(
            spec.required("file"),
            spec.requiredStrings("path"),
            spec.required("value"),
            spec.required("looksFor"),
            spec.strings("bases").toSet(),
        )
    }
}

fun relative(from: String, written: String): String {
    val stack = from.substringBeforeLast('/', "").split('/').filter { it.isNotEmpty() }.toMutableList()
    written.split('/').forEach {
        when (it) {
            "" , "." -> Unit
            ".." -> stack.takeIf { parts -> parts.isNotEmpty() }?.removeAt(stack.size - 1)
            else -> stack.add(it)
        }
    }
    return stack.joinToString("/")
}
