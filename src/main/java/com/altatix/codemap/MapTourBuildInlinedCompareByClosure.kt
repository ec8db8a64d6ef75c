package com.altatix.codemap

/**
 * Sorts layer ids by the smallest position of any file in the layer.
 * Layers with no files, or whose files have no position, sort last.
 */
class MapTourBuildInlinedCompareByClosure(
    private val byLayer: Map<String, List<MapFile>>,
    private val position: Map<String, Int>,
) : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        // An unknown id, an empty list, or files all lacking a position give Int.MAX_VALUE, so
        // such layers tie and a later comparator must break the tie.
        val aMin = byLayer[a]
            ?.minOfOrNull { position[it.path] ?: Int.MAX_VALUE }
            ?: Int.MAX_VALUE
        val bMin = byLayer[b]
            ?.minOfOrNull { position[it.path] ?: Int.MAX_VALUE }
            ?: Int.MAX_VALUE
        return compareValues(aMin, bMin)
    }
}
