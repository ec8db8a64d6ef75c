package com.altatix.codemap.health.probe

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles

/**
 * One instance of a [ProbeKind], read from a catalog's YAML. Looks for one
 * concrete thing.
 */
interface Probe {
    /** What this looked for, phrased for a human. */
    val looksFor: String

    /** The evidence that this holds here, or null when it does not. */
    fun find(at: ProjectFiles): HealthEvidence?

    /** Where it looked: the first two entries of the chain, an empty one shown as ".". */
    fun looked(at: ProjectFiles): List<String> = at.chain.take(2).map { it.ifEmpty { "." } }
}
