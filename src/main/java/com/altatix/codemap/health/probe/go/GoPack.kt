/*
 * Groups the built-in Go probe kinds under the Go ecosystem; its one kind checks go.mod module
 * requirements.
 */
package com.altatix.codemap.health.probe.go

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** Built-in Go health probes. */
object GoPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.GO
    override val probes: List<ProbeKind> = listOf(GoModulesProbe.Kind)
}
