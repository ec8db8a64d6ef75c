package com.altatix.codemap.health.probe.ruby

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** Ruby pack with no health probes of its own: its catalog uses the common kinds. */
object RubyPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.RUBY
    override val probes: List<ProbeKind> = emptyList()
}
