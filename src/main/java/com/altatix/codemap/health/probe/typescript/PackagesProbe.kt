package com.altatix.codemap.health.probe.typescript

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.codemap.health.probe.common.JsonDoc

/**
 * Finds one of the given packages declared in package.json.
 * - `names` the package names to look for; `looksFor` may override the default
 */
data class PackagesProbe(
    val names: List<String>,
    override val looksFor: String = "${names.joinToString(" or ") { "`$it`" }} in $PACKAGE",
) : Probe {

    /** pass when any of `names` is declared in a deps block of package.json */
    override fun find(at: ProjectFiles): HealthEvidence? {
        for (file in at.along(PACKAGE)) {
            // An unreadable package.json is skipped rather than ending the search.
            val root = JsonDoc.read(at.folder, file) ?: continue
            // Blocks are checked in SECTIONS order, so a package listed in both devDependencies
            // and dependencies is reported under devDependencies.
            for (block in SECTIONS) {
                // Only the first matching name in a block is reported. Later blocks are tried only
                // when this one has none.
                val dep = root[block]?.children.orEmpty().firstOrNull { it.key in names } ?: continue
                return HealthEvidence(file, dep.line, "`${dep.key}` in $block")
            }
        }
        return null
    }

    override fun looked(at: ProjectFiles): List<String> =
        at.along(PACKAGE).ifEmpty { listOf("${at.chain.first().ifEmpty { "." }}/$PACKAGE") }

    private companion object {
        const val PACKAGE = "package.json"
        val SECTIONS = listOf("devDependencies", "dependencies", "peerDependencies", "optionalDependencies")
    }

    object Kind : ProbeKind {
        override val id: String = "packages"
        override fun read(spec: ProbeSpec): Probe = PackagesProbe(
            names = spec.requiredStrings("names"),
        ).run { spec.text("looksFor")?.let { copy(looksFor = it) } ?: this }
    }
}
