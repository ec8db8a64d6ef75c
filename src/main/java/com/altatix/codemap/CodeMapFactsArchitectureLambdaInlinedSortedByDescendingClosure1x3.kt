/*
 * Orders map files by entryScore, largest first; files with equal scores compare as zero and keep
 * no set order.
 */
package com.altatix.codemap

internal class CodeMapFactsArchitectureLambdaInlinedSortedByDescendingClosure1x3 : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        return compareValues(b.entryScore, a.entryScore)
    }

}
