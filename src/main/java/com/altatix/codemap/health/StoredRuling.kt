package com.altatix.codemap.health

/**
 * A stored ruling on a card: its verdict, optional note and source position, the evidence,
 * who made it and when.
 */
data class StoredRuling(
    val card: String,
    val verdict: String,
    val note: String?,
    val file: String?,
    val line: Int?,
    val evidence: String,
    val by: String?,
    val at: Long,
)
