package com.altatix.client.request

/** A person's ruling on a health card: its verdict, why, and where the evidence is when they point at it. */
data class HealthRulingRequest(
    val card: String,
    val verdict: String,
    val note: String? = null,
    val file: String? = null,
    val line: Int? = null,
)
