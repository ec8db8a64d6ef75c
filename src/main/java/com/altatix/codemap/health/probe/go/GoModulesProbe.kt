/*
 * Finds a Go dependency by parsing the nearest go.mod and returning evidence for the first require
 * entry whose module matches a configured prefix. Kind builds the probe from a spec's required
 * modules list and optional looksFor text.
 */
package com.altatix.codemap.health.probe.go

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.projectmodel.go.GoMod

/** Evidence when any of the declared module prefixes appears in a required `go.mod` entry. */
data class GoModulesProbe(
    val modules: List<String>,
    override val looksFor: String = modules.joinToString(" or ") { "`$it`" } + " in go.mod",
) : Probe {
    override fun find(at: ProjectFiles): HealthEvidence? {
        val mod = at.nearest("go.mod") ?: return null
        val document = GoMod(at.folder.text(mod))
        return document.all("require").firstNotNullOfOrNull { block ->
            val module = block.words.firstOrNull() ?: return@firstNotNullOfOrNull null
            // A prefix matches itself or any path below it after a slash, so `golang.org/x`
            // matches `golang.org/x/net` but not `golang.org/xyz`.
            if (modules.any { module == it || module.startsWith("$it/") }) {
                HealthEvidence(mod, block.line, "requires `$module`")
            } else {
                null
            }
        }
    }

    // Reports the go.mod that was found, or else up to the first two chain entries, with an empty
    // entry shown as `.`.
    override fun looked(at: ProjectFiles): List<String> =
        at.nearest("go.mod")?.let(::listOf) ?: at.chain.take(2).map { it.ifEmpty { "." } }

    object Kind : ProbeKind {
        override val id: String = "go-modules"

        override fun read(spec: ProbeSpec): Probe {
            val modules = spec.requiredStrings("modules")
            return spec.text("looksFor")?.let { GoModulesProbe(modules, it) } ?: GoModulesProbe(modules)
        }
    }
}
