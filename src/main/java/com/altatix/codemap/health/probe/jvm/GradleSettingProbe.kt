package com.altatix.codemap.health.probe.jvm

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * Looks for a `build.gradle.kts` statement: `settings.xcodeproj`, `version.set("…")`,
 * `maxParallelForks = 4`.
 *
 * With a [value] it matches `<name>.set(<value>)` or `<name> = <value>`; without one,
 * a call `<name>()` with no arguments. Each script is parsed and read structurally, so
 * the call has to be real rather than something that merely looks like one in a comment.
 */
data class GradleSettingProbe(
    val name: String,
    val value: String?,
    override val looksFor: String,
) : Probe {
    override fun find(at: ProjectFiles): HealthEvidence? {
        // Only Kotlin scripts are parsed; `.gradle` Groovy scripts are never searched.
        for (path in GradleProbe.scripts(at).filter { it.endsWith(".kts") }) {
            // A script that yields no tree is skipped rather than ending the search.
            val tree = at.folder.tree(path, grammar = "kotlin") ?: continue
            // The first script with a match wins, and within it the first matching node in walk
            // order.
            val hit = tree.root.walk().firstOrNull { node -> matches(node, tree) } ?: continue
            return HealthEvidence(path, hit.startLine, "`${at.line(path, hit.startLine)}`")
        }
        return null
    }

    private fun matches(node: SyntaxNode, tree: SyntaxTree): Boolean {
        val wanted = value
        return when (node.kind) {
            // `settings.xcodeproj = …`, `xcodeGenerate = true`: only with a value, and the target's last segment must be the name.
            "assignment" -> {
                // Compared as exact source text, quotes included: value `4` matches
                // `maxParallelForks = 4`, but value `"4"` does not.
                wanted != null &&
                    node.children.firstOrNull { it.isNamed }
                        ?.let { tree.text(it).substringAfterLast('.') == name } == true &&
                    node.children.lastOrNull { it.isNamed }?.let { tree.text(it) } == wanted
            }

            // The property API: `version.set("…")`.
            "call_expression" -> {
                val callee = node.children.firstOrNull()?.let { tree.text(it) } ?: ""
                // Everything after the callee, with whitespace removed, so `version.set( "1.0" )`
                // gives `("1.0")`.
                val arguments =
                    node.children
                        .drop(1)
                        .joinToString("") { tree.text(it) }
                        .filterNot(Char::isWhitespace)
                if (wanted == null) {
                    // Only an empty call counts: `xcodeGenerate()` matches, but
                    // `xcodeGenerate(true)` does not.
                    callee.substringAfterLast('.') == name && arguments == "()"
                } else {
                    callee.endsWith("$name.set") && arguments == "($wanted)"
                }
            }

            else -> false
        }
    }

    override fun looked(at: ProjectFiles): List<String> =
        GradleProbe.scripts(at).filter { it.endsWith(".kts") }.ifEmpty {
            // With no Kotlin scripts, up to the first two folders of the chain are reported
            // instead, with an empty one shown as ".".
            at.chain.take(2).map { it.ifEmpty { "." } }
        }

    object Kind : ProbeKind {
        override val id = "gradle-setting"

        override fun read(spec: ProbeSpec): Probe =
            GradleSettingProbe(spec.required("name"), spec.text("value"), spec.required("looksFor"))
    }
}
