/*
 * Checks project config files for a named entry under a key path and reports the first match as
 * evidence. Kind builds the probe from a spec with required files, path, item and looksFor. find
 * tries each file name in turn and skips any name whose file is missing, does not parse, lacks the
 * path or lacks the item.
 */
package com.altatix.codemap.health.probe.common

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.codemap.overview.parse.YamlTree

data class ConfigListProbe(
    val names: List<String>,
    val path: List<String>,
    val item: String,
    override val looksFor: String,
) : Probe {

    object Kind : ProbeKind {
        override val id = "config-list"
        override fun read(spec: ProbeSpec): Probe = ConfigListProbe(
            names = spec.requiredStrings("files"),
            path = spec.requiredStrings("path"),
            item = spec.required("item"),
            looksFor = spec.required("looksFor"),
        )
    }

    override fun find(at: ProjectFiles): HealthEvidence? {
        for (name in names) {
            val file = at.nearest(name) ?: continue
            val node = YamlTree.read(at.folder.text(file)) ?: continue
            val list = node.at(*path.toTypedArray()) ?: continue
            // Only direct children of the node at path whose value equals item count, and the
            // evidence line is that child's own line.
            val entry = list.children.firstOrNull { it.value == item } ?: continue
            // The first matching file wins, and the note joins the path with dots, so path [a, b]
            // and item x give "`x` in a.b".
            return HealthEvidence(file, entry.line, "`$item` in ${path.joinToString(".")}")
        }
        return null
    }
}
