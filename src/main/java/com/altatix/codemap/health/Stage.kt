package com.altatix.codemap.health

/**
 * Ordered maturity stages, each with a stable id, a display label and a numeric value.
 */
enum class Stage(val id: String, val label: String, val value: Double) {
    /**
     * Declaration order is the rung order: next() steps by ordinal and compares with it, so
     * reordering entries changes both.
     */
    ABSENT("absent", "Absent", 0.0),
    CONFIGURED("configured", "Configured", 0.5),
    CI("ci", "Runs in CI", 0.8),
    /**
     * As the last entry, next() here always returns null.
     */
    REQUIRED("required", "Required before merge", 1.0);

    /** The stage one rung up, or null when this is the top the caller allows (or already at the ceiling). */
    fun next(top: Stage): Stage? = entries.getOrNull(ordinal + 1)?.takeIf { it <= top }

    companion object {
        /** Highest stage that can be known directly. */
        val KNOWABLE: Stage = CI

        /** The lower of [top] and [KNOWABLE]. */
        fun knowable(top: Stage): Stage = minOf(top, KNOWABLE)
    }
}
