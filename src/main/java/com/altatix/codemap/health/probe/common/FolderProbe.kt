/*
 * Looks for a folder of the given name in the project's own files and reports the first file found
 * inside such a folder.
 */
package com.altatix.codemap.health.probe.common

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec

data class FolderProbe(
    val name: String,
    override val looksFor: String = "a `$name/` folder",
) : Probe {

    object Kind : ProbeKind {
        override val id = "folder"
        override fun read(spec: ProbeSpec): Probe {
            val probe = FolderProbe(name = spec.required("name"))
            return spec.text("looksFor")?.let { probe.copy(looksFor = it) } ?: probe
        }
    }

    override fun find(at: ProjectFiles): HealthEvidence? =
        at.own.firstOrNull { name in it.split('/').dropLast(1) }?.let {
            // A folder at the top has no parent path before it
            val parent = if (it.startsWith("$name/")) "" else it.substringBefore("/$name/") + "/"
            HealthEvidence(it, 1, "`$parent$name/`")
        }
}
