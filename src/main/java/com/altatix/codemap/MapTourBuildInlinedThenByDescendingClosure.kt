/*
 * Chains after a primary file comparator, whose nonzero result always wins outright.
 */
package com.altatix.codemap

/** Breaks ties by fanOut descending. */
class MapTourBuildInlinedThenByDescendingClosure(
    private val selector: Comparator<MapFile>,
) : Comparator<MapFile> {

    override fun compare(a: MapFile, b: MapFile): Int {
        val primary = selector.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            // b before a: fanOut 5 against 2 returns negative, so 5 sorts first.
            compareValues(b.fanOut, a.fanOut)
        }
    }
}
