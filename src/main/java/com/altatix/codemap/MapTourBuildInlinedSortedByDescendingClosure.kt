package com.altatix.codemap

/** Sorts files by fanIn descending. */
class MapTourBuildInlinedSortedByDescendingClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        // Arguments are swapped so the larger fanIn comes first; ties return 0.
        return compareValues(b.fanIn, a.fanIn)
    }
}
