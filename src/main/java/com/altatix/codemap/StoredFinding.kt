package com.altatix.codemap

/** A stored finding with its topic, title and evidence. */
data class StoredFinding(
    val topic: String = "",
    val title: String = "",
    val here: String = "",
    val why: String = "",
    val evidence: List<SummaryEvidence> = emptyList(),
)
