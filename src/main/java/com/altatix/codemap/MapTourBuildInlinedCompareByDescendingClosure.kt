package com.altatix.codemap

import kotlin.comparisons.compareValues

class MapTourBuildInlinedCompareByDescendingClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        return compareValues(b.entryScore, a.entryScore)
    }
}
