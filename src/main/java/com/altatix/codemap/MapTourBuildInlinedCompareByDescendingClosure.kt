/*
 * Orders files by entryScore, highest first, via swapped compareValues arguments.
 */
package com.altatix.codemap

class MapTourBuildInlinedCompareByDescendingClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        return compareValues(b.entryScore, a.entryScore)
    }
}
