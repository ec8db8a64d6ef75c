package com.altatix.codemap.health.probe.dotnet

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** .NET pack with no health probes of its own: its catalog uses the common kinds. */
object DotnetPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.DOTNET
    override val probes: List<ProbeKind> = emptyList()
}
