/*
 * Orders map files by fanIn from highest to lowest, since the arguments are compared in reverse.
 */
package com.altatix.codemap

internal class CodeMapFactsArchitectureLambdaInlinedSortedByDescendingClosure1x1 : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        return compareValues(b.fanIn, a.fanIn)
    }

}
