package com.altatix.codemap.overview.line

/** One field the overview writes, who provides it, and where its value comes from. */
data class Line(
    val field: String,
    val origin: Origin,
    /** The brick or fact that provides it (`apps`, `map`, ...). */
    val by: String,
)
