/*
 * Defers to a primary layer-id ordering, and consults byLayer only on ties.
 */
package com.altatix.codemap

/** Breaks ties between layer ids by layer size descending. */
class MapTourBuildInlinedThenByDescendingClosure2(
    private val selector: Comparator<String>,
    private val byLayer: Map<String, List<MapFile>>,
) : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        val primary = selector.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            // Unknown ids count as size 0, so they sort after every nonempty layer.
            compareValues(byLayer[b]?.size ?: 0, byLayer[a]?.size ?: 0)
        }
    }
}
