package com.altatix.codemap

import kotlin.comparisons.compareValues

class MapTourBuildInlinedCompareByDescendingClosure2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as MapFile).fanIn, (a as MapFile).fanIn)
    }
}
