package com.altatix.codemap

/** Files by [previous], ties broken busiest first (fan-in + fan-out). */
class DefaultCodeMapManagerFilesInlinedThenByDescendingClosure(
    private val previous: Comparator<MapFile>,
) : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        val previousCompare = previous.compare(a, b)
        // b before a makes it descending: fan-in 3 plus fan-out 2 (5) sorts ahead of a total of 4.
        return if (previousCompare != 0) previousCompare else compareValues(b.fanIn + b.fanOut, a.fanIn + a.fanOut)
    }
}
