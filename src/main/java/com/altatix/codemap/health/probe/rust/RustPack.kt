/*
 * Registers the Cargo probe kind as the only probe offered for the Rust ecosystem.
 */
package com.altatix.codemap.health.probe.rust

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** Language pack for Rust projects. */
object RustPack : LanguagePack {
    override val ecosystem = Ecosystem.RUST

    override val probes: List<ProbeKind> = listOf(CargoProbe.Kind)
}
