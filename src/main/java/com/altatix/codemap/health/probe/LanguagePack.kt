package com.altatix.codemap.health.probe

import com.altatix.codemap.health.Ecosystem

/**
 * The checks for one ecosystem: its [ProbeKind]s.
 */
interface LanguagePack {

    /**
     * The id also names the catalog file: an ecosystem with id "go" reads health/catalog/go.yaml.
     */
    val ecosystem: Ecosystem

    val probes: List<ProbeKind>

    /** Where this pack's catalog lives, keyed by the ecosystem's id. */
    val catalog: String
        get() = "health/catalog/${ecosystem.id}.yaml"
}
