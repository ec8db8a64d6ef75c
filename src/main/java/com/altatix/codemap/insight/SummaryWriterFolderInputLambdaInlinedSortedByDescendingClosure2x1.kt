/*
 * Ranks folder entries by the total lines of their files, largest first, ignoring the entry key.
 */
package com.altatix.codemap.insight

import com.altatix.codemap.MapFile

/** Folders with the most lines first. */
class SummaryWriterFolderInputLambdaInlinedSortedByDescendingClosure2x1 : Comparator<Map.Entry<*, Iterable<MapFile>>> {
    override fun compare(a: Map.Entry<*, Iterable<MapFile>>, b: Map.Entry<*, Iterable<MapFile>>): Int {
        // Each comparison re-sums the files, so files of 40 and 60 lines total 100, and no files
        // total zero.
        val al = a.value.sumOf { it.lines }
        val bl = b.value.sumOf { it.lines }
        return bl compareTo al
    }
}
