package com.altatix.codemap.health.probe.dart

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** Dart pack with no health probes of its own: its catalog uses the common kinds. */
object DartPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.DART
    override val probes: List<ProbeKind> = emptyList()
}
