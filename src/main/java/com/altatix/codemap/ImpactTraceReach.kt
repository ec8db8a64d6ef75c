package com.altatix.codemap

/** What a trace reached at one level of depth. */
data class ImpactTraceReach(
    val level: Int,
    val functions: Set<String>,
    val via: String,
    val line: Int,
) {
    /**
     * Prints the short name Reach instead of the data class name.
     */
    override fun toString(): String = "Reach(level=$level, functions=$functions, via=$via, line=$line)"
}
