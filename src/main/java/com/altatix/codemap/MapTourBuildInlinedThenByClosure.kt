package com.altatix.codemap

/** Breaks ties by position ascending; files without a position sort last. */
class MapTourBuildInlinedThenByClosure(
    private val selector: Comparator<MapFile>,
    private val position: Map<String, Int>,
) : Comparator<MapFile> {

    override fun compare(a: MapFile, b: MapFile): Int {
        val primary = selector.compare(a, b)
        if (primary != 0) return primary
        // A file with no position gets Int.MAX_VALUE, which ties with any file actually at that
        // position.
        val aPos = position[a.path] ?: Int.MAX_VALUE
        val bPos = position[b.path] ?: Int.MAX_VALUE
        return compareValues(aPos, bPos)
    }
}
