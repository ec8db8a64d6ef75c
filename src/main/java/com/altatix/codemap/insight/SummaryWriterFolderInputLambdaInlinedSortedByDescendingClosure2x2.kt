package com.altatix.codemap.insight

import com.altatix.codemap.MapFile

/** Largest lines times (1 + fan-in) first. */
class SummaryWriterFolderInputLambdaInlinedSortedByDescendingClosure2x2 : Comparator<MapFile> {
    /**
     * Weight is lines times one plus fan-in, heaviest first; e.g. 200 lines with fan-in 3 weighs
     * 800.
     */
    override fun compare(a: MapFile, b: MapFile): Int {
        // The product is formed as a Long, not an Int.
        val bw = b.lines.toLong() * (1 + b.fanIn)
        val aw = a.lines.toLong() * (1 + a.fanIn)
        return bw compareTo aw
    }
}
