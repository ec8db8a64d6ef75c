package com.altatix.codemap.inspect.built

import com.altatix.codemap.SummaryEvidence

/**
 * One reviewable finding: a topic with its title, where it applies, why it matters,
 * the supporting evidence and the source of the detection.
 */
data class Finding(
    val topic: Topic,
    val title: String,
    val here: String,
    val why: String,
    val evidence: List<SummaryEvidence>,
    val source: String,
)
