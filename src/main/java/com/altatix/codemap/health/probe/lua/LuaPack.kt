/*
 * Pairs the Lua ecosystem with an empty list of probe kinds, making it a language pack without
 * probes.
 */
package com.altatix.codemap.health.probe.lua

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** Lua pack with no health probes. */
object LuaPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.LUA
    override val probes: List<ProbeKind> = emptyList()
}
