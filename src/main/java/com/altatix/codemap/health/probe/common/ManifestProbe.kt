package com.altatix.codemap.health.probe.common

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.codemap.overview.parse.YamlNode
import com.altatix.codemap.overview.parse.YamlTree

/**
 * Holds when any of [names] appears as an entry of a YAML mapping reached through
 * [sections]: for `sections = ["services"]`, `docker-compose.yml` listing a `redis:`
 * service passes while the same names anywhere else do not. List values and nested
 * `name:` mappings are read as entries too, so both config shapes match.
 */
data class ManifestProbe(
    val file: String,
    val sections: List<String>,
    val names: List<String>,
    override val looksFor: String = names.joinToString(" or ") { "`$it`" } + " in $file",
) : Probe {

    object Kind : ProbeKind {
        override val id = "manifest"
        override fun read(spec: ProbeSpec): Probe =
            ManifestProbe(spec.required("file"), spec.requiredStrings("sections"), spec.requiredStrings("names"))
                .let { probe -> spec.text("looksFor")?.let { probe.copy(looksFor = it) } ?: probe }
    }

    override fun find(at: ProjectFiles): HealthEvidence? {
        // Files along the chain are tried first, then sections in their declared order; the first
        // match wins.
        for (path in at.along(file)) {
            // Files whose YAML does not parse are skipped.
            val root = YamlTree.read(at.folder.text(path)) ?: continue
            for (section in sections) {
                val node = root[section] ?: continue
                // List items match by scalar value, else by their `name:` child; items with
                // neither yield null and never match. Mapping sections match by key.
                val entries = if (node.list) node.children.map { (it.value ?: it["name"]?.value) to it.line }
                else node.children.map { it.key to it.line }
                val (name, line) = entries.firstOrNull { it.first in names } ?: continue
                return HealthEvidence(path, line, "`$name` in $section")
            }
        }
        return null
    }

    // With no file found, report the expected path under the chain's first folder, or `.` when
    // that folder is empty.
    override fun looked(at: ProjectFiles) = at.along(file).ifEmpty { listOf("${at.chain.first().ifEmpty { "." }}/$file") }
}
