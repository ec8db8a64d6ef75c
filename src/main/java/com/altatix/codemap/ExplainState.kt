package com.altatix.codemap

/**
 * Lifecycle state of an explain run. The state arrives as a raw string id, so [of] maps it back to the enum,
 * defaulting to [IDLE].
 */
enum class ExplainState(
    /** The raw string id of this state. */
    val id: String,
) {
    IDLE("idle"),

    RUNNING("running"),

    DONE("done"),

    STOPPED("stopped"),

    FAILED("failed"),
    ;

    /**
     * Ids match case-sensitively, so "Done" also yields IDLE; each new state needs a distinct id.
     */
    companion object {
        /** The [ExplainState] with id [id]; unknown ids map to [IDLE]. */
        fun of(id: String): ExplainState = ExplainState.entries.firstOrNull { it.id == id } ?: IDLE
    }
}
