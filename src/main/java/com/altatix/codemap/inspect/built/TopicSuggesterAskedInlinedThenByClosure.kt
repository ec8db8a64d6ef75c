package com.altatix.codemap.inspect.built

import com.altatix.codemap.MapFile

/**
 * Breaks ties of the previous order by path.
 */
class TopicSuggesterAskedInlinedThenByClosure(private val previous: Comparator<MapFile>) : Comparator<MapFile> {
    override fun compare(
        a: MapFile,
        b: MapFile,
    ): Int {
        val prev = previous.compare(a, b)
        // Path decides only when the previous order ties, so equal weights still sort in a fixed
        // order.
        return if (prev != 0) prev else a.path.compareTo(b.path)
    }
}
