/*
 * Orders map links by calls in descending order, so the link with the most calls sorts first.
 */
package com.altatix.codemap

internal class CodeMapFactsArchitectureLambdaInlinedSortedByDescendingClosure1x2 : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int {
        return compareValues(b.calls, a.calls)
    }

}
