/*
 * Pairs the C++ ecosystem with one probe kind, CMakeProbe.Kind, whose read turns a spec into a
 * CMakeProbe.
 */
package com.altatix.codemap.health.probe.cpp

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** C++'s evidence probes: the CMake build feature. */
object CppPack : LanguagePack {
    override val ecosystem = Ecosystem.CPP
    override val probes: List<ProbeKind> = listOf(CMakeProbe.Kind)
}
