package com.altatix.codemap

/** A stored insight result. */
data class StoredInsight(
    val path: String,
    val hash: String,
    val summary: String,
    val tags: List<String>,
    val complexity: String?,
    val note: String?,
    val model: String,
    val promptVersion: Int,
)
