package com.altatix.codemap

import kotlin.comparisons.compareValues

/** Sorts files by fanIn descending. */
class MapTourBuildInlinedSortedByDescendingClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        return compareValues(b.fanIn, a.fanIn)
    }
}
