/*
 * Pairs a statement's text with the evidence entries that back it.
 */
package com.altatix.codemap

data class SummaryStatement(
    val text: String = "",
    val evidence: List<SummaryEvidence> = emptyList(),
)
