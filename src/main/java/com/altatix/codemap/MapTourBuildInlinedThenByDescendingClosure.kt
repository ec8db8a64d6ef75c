package com.altatix.codemap

import kotlin.comparisons.compareValues

/** Breaks ties by fanOut descending. */
class MapTourBuildInlinedThenByDescendingClosure<T>(
    private val selector: Comparator<T>,
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = selector.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            compareValues((b as MapFile).fanOut, (a as MapFile).fanOut)
        }
    }
}
