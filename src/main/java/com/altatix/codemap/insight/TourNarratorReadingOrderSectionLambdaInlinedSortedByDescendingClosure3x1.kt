/*
 * Orders files by descending fan-in, swapping operands; ties compare equal, so a stable sort keeps
 * their order.
 */
package com.altatix.codemap.insight

import com.altatix.codemap.MapFile

class TourNarratorReadingOrderSectionLambdaInlinedSortedByDescendingClosure3x1 : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int = b.fanIn compareTo a.fanIn
}
