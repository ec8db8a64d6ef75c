/*
 * Ranks map files for sorting, weighting each file by its line count multiplied by how many
 * entries the shared map's incoming list holds for its path.
 */
package com.altatix.codemap.inspect.built

import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile

/**
 * Orders files by `lines * (1 + incoming)`, descending.
 */
class TopicSuggesterAskedInlinedCompareByDescendingClosure(private val map: CodeMap) : Comparator<MapFile> {
    override fun compare(
        a: MapFile,
        b: MapFile,
    ): Int {
        // A path missing from incoming counts as zero, so 40 lines with 2 incoming weighs 120.
        val wb = b.lines * (1 + (map.incoming[b.path] ?: emptyList()).size)
        val wa = a.lines * (1 + (map.incoming[a.path] ?: emptyList()).size)
        // Comparing b against a puts heavier files first.
        return wb.compareTo(wa)
    }
}
