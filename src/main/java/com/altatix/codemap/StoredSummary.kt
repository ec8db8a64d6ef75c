package com.altatix.codemap

/** A stored summary of a file or folder, with its findings. */
data class StoredSummary(
    val path: String,
    val folder: Boolean,
    val hash: String,
    val what: List<SummaryStatement>,
    val how: List<SummaryStatement>,
    val aware: List<SummaryStatement>,
    val model: String,
    val findings: List<StoredFinding> = emptyList(),
) {
    /**
     * True when all three statement lists are empty; findings are not checked.
     */
    val empty
        get() = what.isEmpty() && how.isEmpty() && aware.isEmpty()
}
