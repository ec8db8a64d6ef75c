package com.altatix.codemap.insight

/** A symbol a statement may cite by id or name, with the lines it spans. */
data class CitableSymbol(val name: String, val file: String, val startLine: Int, val endLine: Int)
