/*
 * Binds the Swift ecosystem to the package-pin probe kind and XcodeSettingProbe's kind, kept in
 * listed order.
 */
package com.altatix.codemap.health.probe.swift

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** The Swift pack — its two probe kinds. */
object SwiftPack : LanguagePack {
    override val ecosystem = Ecosystem.SWIFT
    override val probes: List<ProbeKind> = listOf(
        SwiftPackagesProbe.Kind,
        XcodeSettingProbe.Kind,
    )
}
