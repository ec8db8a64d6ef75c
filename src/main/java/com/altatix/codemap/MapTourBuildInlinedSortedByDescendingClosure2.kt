package com.altatix.codemap

/** Sorts files by fanOut descending. */
class MapTourBuildInlinedSortedByDescendingClosure2 : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        // Arguments are swapped so the larger fanOut comes first; ties return 0.
        return compareValues(b.fanOut, a.fanOut)
    }
}
