package com.altatix.codemap.overview.parse

/**
 * An environment key [name] read at [line], with an optional [note] and a flag marking the
 * read as [optional].
 */
data class EnvKey(val name: String, val line: Int, val note: String? = null, val optional: Boolean = false)
