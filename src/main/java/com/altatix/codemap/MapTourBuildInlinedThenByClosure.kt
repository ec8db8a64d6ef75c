package com.altatix.codemap

import kotlin.comparisons.compareValues

/** Breaks ties by position ascending; files without a position sort last. */
class MapTourBuildInlinedThenByClosure<T>(
    private val selector: Comparator<T>,
    private val position: Map<String, Int>,
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = selector.compare(a, b)
        if (primary != 0) return primary
        val aPos = position[(a as MapFile).path] ?: Int.MAX_VALUE
        val bPos = position[(b as MapFile).path] ?: Int.MAX_VALUE
        return compareValues(aPos, bPos)
    }
}
