package com.altatix.codemap

import kotlin.comparisons.compareValues

/** Sorts files by fanOut descending. */
class MapTourBuildInlinedSortedByDescendingClosure2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as MapFile).fanOut, (a as MapFile).fanOut)
    }
}
