package com.altatix.codemap.health.probe.jvm

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/**
 * What counts as evidence of a Kotlin build: Gradle scripts and Gradle settings. Unlike
 * [JavaPack], Maven is not probed.
 */
object KotlinPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.KOTLIN
    /**
     * The Gradle kinds shared with JavaPack; no `maven` kind is listed here.
     */
    override val probes: List<ProbeKind> =
        listOf(
            GradleProbe.Kind,
            GradleSettingProbe.Kind,
        )
}
