/*
 * Orders map links by references, highest first, by comparing b before a.
 */
package com.altatix.codemap

internal class CodeMapFactsFileRoleLambdaInlinedSortedByDescendingClosure1x3 : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int {
        return compareValues(b.references, a.references)
    }

}
