package com.altatix.codemap

/**
 * Points to a line span in a file; name and hash optional.
 */
data class SummaryEvidence(
    // Every field has a default, so a no-argument constructor exists.
    val file: String = "",
    val startLine: Int = 0,
    val endLine: Int = 0,
    val name: String? = null,
    val hash: String? = null,
)
