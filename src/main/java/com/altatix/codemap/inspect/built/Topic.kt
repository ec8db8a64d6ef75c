package com.altatix.codemap.inspect.built

/**
 * One entry of the topic catalogue: an id, the domain it belongs to, a title and a one-line
 * "why it matters" note.
 */
data class Topic(
    val id: String,
    val domain: String,
    val title: String,
    val why: String,
)
