package com.altatix.codemap.health.probe.jvm

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/**
 * What counts as evidence of a Java build: Gradle scripts, Gradle settings and Maven plugins.
 */
object JavaPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.JAVA
    /**
     * Java builds also get MavenProbe.Kind, which KotlinPack leaves out.
     */
    override val probes: List<ProbeKind> =
        listOf(
            GradleProbe.Kind,
            GradleSettingProbe.Kind,
            MavenProbe.Kind,
        )
}
