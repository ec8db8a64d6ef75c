package com.altatix.codemap.health.probe.typescript

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.catalog.CiMatch
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.codemap.health.probe.common.JsonDoc
import com.altatix.codemap.overview.parse.ShellCommands

/**
 * Finds a package.json script that runs one of the tool programs
 * - `programs` the tool programs to look for
 * - `with` when not empty, the command must also pass one of these arguments
 */
data class PackageScriptProbe(
    val programs: Set<String>,
    val with: Set<String> = emptySet(),
    override val looksFor: String,
) : Probe {

    /** pass when a package.json script runs one of the tool programs, with one of the `with` arguments if any are given */
    override fun find(at: ProjectFiles): HealthEvidence? {
        // Files come in the order `along` gives, and the first matching script wins, so an earlier
        // package.json takes precedence over a later one.
        for (file in at.along(PACKAGE)) {
            val root = JsonDoc.read(at.folder, file)
            // A missing or unreadable package.json, or one without a "scripts" object, gives no
            // scripts, so the loop moves on to the next file.
            val scripts = root?.get("scripts")?.children.orEmpty()
            for (script in scripts) {
                // Scripts with no value are skipped.
                val body = script.value ?: continue
                // A script may chain several commands. Any of them can match, not just the first.
                val command = ShellCommands.parse(body)
                    .map(CiMatch::started)
                    .firstOrNull { it.name in programs && (with.isEmpty() || it.arguments.any(with::contains)) }
                if (command != null) {
                    return HealthEvidence(file, script.line, "`${script.key}` runs `${command.written}`")
                }
            }
        }
        return null
    }

    /**
     * When no package.json is found, this reports the one expected in the first folder of the
     * chain, or "." when that folder is empty.
     */
    override fun looked(at: ProjectFiles): List<String> =
        at.along(PACKAGE).ifEmpty { listOf("${at.chain.first().ifEmpty { "." }}/$PACKAGE") }

    private companion object {
        const val PACKAGE = "package.json"
    }

    object Kind : ProbeKind {
        override val id: String = "package-script"
        override fun read(spec: ProbeSpec): Probe = PackageScriptProbe(
            programs = spec.requiredStrings("programs").toSet(),
            with = spec.strings("with").toSet(),
            looksFor = spec.required("looksFor"),
        )
    }
}
