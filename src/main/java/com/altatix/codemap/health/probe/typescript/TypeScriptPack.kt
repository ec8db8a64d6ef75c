/*
 * Links the TypeScript ecosystem to its two package.json probe kinds.
 */
package com.altatix.codemap.health.probe.typescript

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.ProbeKind

/** the built-in probe contributions of the TypeScript ecosystem */
object TypeScriptPack : LanguagePack {
    override val ecosystem = Ecosystem.TYPESCRIPT
    /**
     * The first checks declared dependencies; the second checks script commands for tool programs.
     */
    override val probes: List<ProbeKind> = listOf(PackagesProbe.Kind, PackageScriptProbe.Kind)
}
