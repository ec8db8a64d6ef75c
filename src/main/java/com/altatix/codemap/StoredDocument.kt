package com.altatix.codemap

/** A stored document: its body, the model, and its fingerprint. */
data class StoredDocument(
    val kind: String,
    val fingerprint: String,
    val body: String,
    val model: String,
    val updatedAt: Long,
)
