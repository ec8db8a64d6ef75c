/*
 * Orders files by fan-in, highest first; equal fan-in compares as zero.
 */
package com.altatix.codemap.insight

import com.altatix.codemap.MapFile

class TourNarratorFileSectionInlinedSortedByDescendingClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int = b.fanIn compareTo a.fanIn
}
