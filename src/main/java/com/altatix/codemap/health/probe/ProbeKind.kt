package com.altatix.codemap.health.probe

/**
 * A kind of check and its body, in code. Its instances are read from each
 * language's catalog.
 */
interface ProbeKind {
    /** The stable name the kind is looked up by. */
    val id: String

    /** Read one instance out of the YAML. */
    fun read(spec: ProbeSpec): Probe
}
