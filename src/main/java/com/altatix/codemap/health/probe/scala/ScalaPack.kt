/*
 * Registers the sbt build probe as the only probe kind offered for the Scala ecosystem.
 */
package com.altatix.codemap.health.probe.scala

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

object ScalaPack : LanguagePack {
    override val ecosystem = Ecosystem.SCALA
    override val probes: List<ProbeKind> = listOf(SbtProbe.Kind)
}
