/*
 * Orders files by descending entry score by comparing b's score to a's; ties return zero.
 */
package com.altatix.codemap.insight

import com.altatix.codemap.MapFile

/** Highest entry score first. */
class TourNarratorEntrySectionInlinedSortedByDescendingClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int = b.entryScore compareTo a.entryScore
}
