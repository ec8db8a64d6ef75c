package com.altatix.codemap

import kotlin.comparisons.compareValues

class MapTourBuildInlinedCompareByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as MapFile).entryScore, (a as MapFile).entryScore)
    }
}
