/*
 * Orders map links by calls, highest first, by comparing b before a.
 */
package com.altatix.codemap

internal class CodeMapFactsFileRoleLambdaInlinedSortedByDescendingClosure1x1 : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int {
        return compareValues(b.calls, a.calls)
    }

}
