package com.altatix.codemap.health.probe.cpp

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec

/**
 * Holds when a CMake script of the project calls one of [commands] (compared
 * case-insensitively) and, when [arguments] is not empty, passes one of them anywhere
 * inside that call. Arguments are compared with their surrounding quotes stripped.
 *
 * Scripts are the `CMakeLists.txt` files along the chain plus the project's own
 * `CMakeLists.txt` and `.cmake` files; those under a `build/` or `_deps/` folder are skipped.
 */
data class CMakeProbe(
    val commands: Set<String>,
    val arguments: Set<String> = emptySet(),
    override val looksFor: String,
) : Probe {

    private companion object {
        /** Grammar name the project's parser reads CMake scripts with. */
        const val GRAMMAR = "cmake"
    }

    object Kind : ProbeKind {
        override val id = "cmake"
        override fun read(spec: ProbeSpec): Probe = CMakeProbe(
            spec.requiredStrings("commands").map { it.lowercase() }.toSet(),
            spec.strings("arguments").toSet(),
            spec.required("looksFor"),
        )
    }

    override fun find(at: ProjectFiles): HealthEvidence? {
        for (file in scripts(at)) {
            val tree = at.folder.tree(file, GRAMMAR) ?: continue
            val node = tree.root.walk().firstOrNull {
                // The call's name is its first identifier child.
                it.kind == "normal_command" && it.children.firstOrNull { c -> c.kind == "identifier" }
                    ?.let { name -> tree.text(name).lowercase() in commands } == true &&
                    (arguments.isEmpty() || it.walk().any { arg ->
                        arg.kind == "argument" && tree.text(arg).trim('"') in arguments
                    })
            } ?: continue
            // The evidence quotes the source line where the call starts, even for calls spanning
            // several lines.
            return HealthEvidence(file, node.startLine, "`${at.line(file, node.startLine)}`")
        }
        return null
    }

    override fun looked(at: ProjectFiles): List<String> {
        val found = scripts(at)
        return found.ifEmpty { listOf("${at.chain.first().ifEmpty { "." }}/CMakeLists.txt") }
    }

    private fun scripts(at: ProjectFiles): List<String> =
        (at.along("CMakeLists.txt") + at.own.filter { it.endsWith("/CMakeLists.txt") || it.endsWith(".cmake") })
            .distinct().filter { "/build/" !in "/$it" && "/_deps/" !in "/$it" }
}
