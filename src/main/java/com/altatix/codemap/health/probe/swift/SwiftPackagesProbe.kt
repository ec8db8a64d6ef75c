/*
 * Reports the first SwiftPM pin whose identity, or package name when identity is missing, matches
 * a configured name, giving its file and line as evidence. Kind builds the probe from a spec and
 * lowercases the names so that find can compare them with lowercased pin ids. looked lists the
 * same candidate files that find scans.
 */
package com.altatix.codemap.health.probe.swift

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.codemap.health.probe.common.JsonDoc

/**
 * Swift package presence, read from SwiftPM's resolved graph in `Package.resolved`.
 *
 * A pin is matched by its `identity`, falling back to `package`, compared lowercased.
 */
data class SwiftPackagesProbe(
    val names: List<String>,
    override val looksFor: String = names.joinToString(" or ") { "`$it`" } + " in $RESOLVED",
) : Probe {
    override fun find(at: ProjectFiles): HealthEvidence? {
        for (file in resolved(at)) {
            // A file that cannot be read, or that has no pins, gives an empty list, so the loop
            // moves on to the next file.
            val pin = JsonDoc.read(at.folder, file)?.get("pins")?.children.orEmpty()
                .firstOrNull {
                    // Kind.read lowercases the names, so a pin with identity Alamofire matches the
                    // configured name alamofire.
                    val id = (it.get("identity")?.value ?: it.get("package")?.value)?.lowercase()
                    id in names
                } ?: continue
            // The reported id keeps its original case, unlike the value used for comparison.
            val id = pin.get("identity")?.value ?: pin.get("package")?.value
            return HealthEvidence(file, pin.line, "`$id`")
        }
        return null
    }

    override fun looked(at: ProjectFiles): List<String> =
        resolved(at).ifEmpty { listOf("${at.chain.first().ifEmpty { "." }}/$RESOLVED") }

    private fun resolved(at: ProjectFiles): List<String> =
        at.own.filter { it.endsWith("/$RESOLVED") || it == RESOLVED } +
            at.along(RESOLVED)

    private companion object {
        const val RESOLVED = "Package.resolved"
    }

    object Kind : ProbeKind {
        override val id = "swift-packages"

        override fun read(spec: ProbeSpec): Probe = SwiftPackagesProbe(
            spec.requiredStrings("names").map { it.lowercase() },
        ).let { p -> spec.text("looksFor")?.let { p.copy(looksFor = it) } ?: p }
    }
}
