/*
 * Orders files by fanIn, highest first, via swapped arguments.
 */
package com.altatix.codemap

class MapTourBuildInlinedCompareByDescendingClosure2 : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        return compareValues(b.fanIn, a.fanIn)
    }
}
