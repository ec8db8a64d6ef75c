/*
 * Gathers every pack into one list and builds a single id-to-kind lookup from the common kinds
 * plus each pack's probes. KINDS is computed once, when the object is first initialized. Equal
 * kind instances are collapsed first, so a kind that several packs share is accepted. Two
 * different kinds with the same id instead make initialization fail.
 */
package com.altatix.codemap.health.probe

import com.altatix.codemap.health.probe.common.CommonProbes
import com.altatix.codemap.health.probe.cpp.CppPack
import com.altatix.codemap.health.probe.dart.DartPack
import com.altatix.codemap.health.probe.dotnet.DotnetPack
import com.altatix.codemap.health.probe.go.GoPack
import com.altatix.codemap.health.probe.jvm.JavaPack
import com.altatix.codemap.health.probe.jvm.KotlinPack
import com.altatix.codemap.health.probe.lua.LuaPack
import com.altatix.codemap.health.probe.php.PhpPack
import com.altatix.codemap.health.probe.python.PythonPack
import com.altatix.codemap.health.probe.repository.RepositoryPack
import com.altatix.codemap.health.probe.ruby.RubyPack
import com.altatix.codemap.health.probe.rust.RustPack
import com.altatix.codemap.health.probe.scala.ScalaPack
import com.altatix.codemap.health.probe.swift.SwiftPack
import com.altatix.codemap.health.probe.typescript.TypeScriptPack

/**
 * The packs that run, and every [ProbeKind] by id.
 */
object LanguagePacks {

    /**
     * Besides the language packs, the list holds RepositoryPack, and the probes of every entry
     * feed KINDS below.
     */
    val ALL: List<LanguagePack> = listOf(
        RepositoryPack,
        TypeScriptPack,
        KotlinPack,
        JavaPack,
        GoPack,
        PythonPack,
        SwiftPack,
        RustPack,
        CppPack,
        PhpPack,
        RubyPack,
        DotnetPack,
        ScalaPack,
        DartPack,
        LuaPack,
    )

    /**
     * Every kind by id. Built once, and ids must be unique.
     */
    val KINDS: Map<String, ProbeKind> = (CommonProbes.KINDS + ALL.flatMap { it.probes })
        .distinct()
        .also { kinds ->
            val dup = kinds.groupBy { it.id }.filterValues { it.size > 1 }
            // This runs before associateBy, which would otherwise keep only the last kind for a
            // shared id. For example, two distinct kinds both with id "lockfile" give dup =
            // {lockfile=[a, b]}.
            require(dup.isEmpty()) { "Probe kinds share an id: ${dup.keys.joinToString()}" }
        }
        .associateBy { it.id }
}
