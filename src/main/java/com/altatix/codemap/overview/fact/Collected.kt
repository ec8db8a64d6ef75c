package com.altatix.codemap.overview.fact

/** What a pass of the collectors found, and what it cost to find it. */
class Collected(
    val facts: Facts,
    // Milliseconds each collector took, keyed by the id of what it provided.
    val millis: Map<String, Long>,
)
