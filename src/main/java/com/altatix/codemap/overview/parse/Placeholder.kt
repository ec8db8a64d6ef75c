package com.altatix.codemap.overview.parse

/** A `${NAME}` placeholder and the line it is on; optional when written `${NAME:default}`. */
data class Placeholder(val name: String, val line: Int, val optional: Boolean)
