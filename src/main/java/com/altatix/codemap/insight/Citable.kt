package com.altatix.codemap.insight

/**
 * A file as a statement may cite it: its [lines], the identifiers on each line (null when the file
 * was not parsed) and the names it is expected to declare ([owners]), which hold on every line.
 */
class Citable(val lines: Int, val byLine: Map<Int, Set<String>>?, val owners: Set<String>) {
    /** The identifiers on lines [start]..[end], plus [owners]. */
    fun identifiers(start: Int, end: Int): Set<String> =
        (start..end).flatMapTo(HashSet(owners)) { byLine?.get(it).orEmpty() }
}
