package com.altatix.codemap.health.probe.scala

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec

/**
 * Scala library presence, read from `build.sbt` and any `.sbt` under `project/`.
 *
 * A Scala project declares what it pulls as string literals in a quoted build DSL,
 * so this matches a string node's unquoted text.
 */
data class SbtProbe(
    val names: Set<String>,
    override val looksFor: String = names.joinToString(" or ") { "`$it`" } + " in the sbt build",
) : Probe {
    // Files are tried in order and the first matching string wins; null means no sbt file held any
    // of the names.
    override fun find(at: ProjectFiles): HealthEvidence? {
        for (file in files(at)) {
            val tree = at.folder.tree(file, "scala") ?: continue
            // Quotes are trimmed and the text is compared exactly, so matching is case-sensitive.
            val hit = tree.root.walk().firstOrNull {
                it.kind == "string" && tree.text(it).trim('"') in names
            } ?: continue
            return HealthEvidence(file, hit.startLine, "`${at.line(file, hit.startLine)}`")
        }
        return null
    }

    // With no sbt files present, this reports where `build.sbt` was expected, using "." for the
    // root.
    override fun looked(at: ProjectFiles): List<String> =
        files(at).ifEmpty { listOf("${at.chain.first().ifEmpty { "." }}/build.sbt") }

    private fun files(at: ProjectFiles): List<String> =
        at.along("build.sbt") +
            at.chain.flatMap { d -> at.folder.inside(if (d.isEmpty()) "project" else "$d/project").filter { it.endsWith(".sbt") } }

    object Kind : ProbeKind {
        override val id = "sbt"

        override fun read(spec: ProbeSpec): Probe = SbtProbe(spec.requiredStrings("names").toSet())
            .let { p -> spec.text("looksFor")?.let { p.copy(looksFor = it) } ?: p }
    }
}
