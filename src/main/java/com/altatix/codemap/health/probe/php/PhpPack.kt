/*
 * Pairs the PHP ecosystem with an empty list of probe kinds, making it a language pack without
 * probes.
 */
package com.altatix.codemap.health.probe.php

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** PHP pack with no health probes. */
object PhpPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.PHP
    override val probes: List<ProbeKind> = emptyList()
}
