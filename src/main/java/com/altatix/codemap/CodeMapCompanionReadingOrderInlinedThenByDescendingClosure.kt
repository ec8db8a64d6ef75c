package com.altatix.codemap

/** Files by [previous], ties broken by the heavier outward reach (fan-out) first. */
class CodeMapCompanionReadingOrderInlinedThenByDescendingClosure(
    private val previous: Comparator<MapFile>,
) : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.fanOut, a.fanOut)
    }
}
