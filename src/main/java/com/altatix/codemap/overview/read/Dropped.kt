package com.altatix.codemap.overview.read

/** A statement the reply check refused, with the reason it was refused. */
data class Dropped(val text: String, val reason: String)
