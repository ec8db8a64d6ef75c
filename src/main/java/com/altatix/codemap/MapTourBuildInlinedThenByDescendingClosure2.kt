package com.altatix.codemap

import kotlin.comparisons.compareValues

/** Breaks ties between layer ids by layer size descending. */
class MapTourBuildInlinedThenByDescendingClosure2<T>(
    private val selector: Comparator<T>,
    private val byLayer: Map<String, List<MapFile>>,
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = selector.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            compareValues(byLayer[b as String]?.size ?: 0, byLayer[a as String]?.size ?: 0)
        }
    }
}
