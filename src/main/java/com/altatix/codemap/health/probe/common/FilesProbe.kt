/*
 * Reports the first listed file name found in the project as evidence of a signal. Kind reads the
 * names and lets an optional looksFor replace the default, which joins the quoted names with "or".
 * find tries the names in order and stops at the first one that resolves to a file.
 */
package com.altatix.codemap.health.probe.common

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.codemap.overview.parse.FileNames

/** Given file names that indicate the signal.
 *  A name ending in "/" is a prefix matched against the folder's files, not a file to read. */
data class FilesProbe(
    val names: List<String>,
    override val looksFor: String = names.joinToString(" or ") { "`$it`" },
) : Probe {

    object Kind : ProbeKind {
        override val id = "files"
        override fun read(spec: ProbeSpec): Probe {
            val probe = FilesProbe(names = spec.requiredStrings("names"))
            return spec.text("looksFor")?.let { probe.copy(looksFor = it) } ?: probe
        }
    }

    override fun find(at: ProjectFiles): HealthEvidence? {
        for (name in names) {
            val file = when {
                // A trailing slash matches the first folder file starting with the name, checked
                // for each folder in chain order; an empty dir means the folder root, so the name
                // is used bare.
                name.endsWith("/") -> at.chain.firstNotNullOfOrNull { dir ->
                    at.folder.files.firstOrNull { it.startsWith(if (dir.isEmpty()) name else "$dir/$name") }
                }
                // A name with an inner slash is an exact path, checked only with has and not
                // searched for up the chain.
                name.contains('/') -> name.takeIf { at.folder.has(it) }
                else -> at.nearest(name)
            } ?: continue
            return HealthEvidence(file, 1, "`${FileNames.name(file.trimEnd('/'))}` is here")
        }
        return null
    }
}
