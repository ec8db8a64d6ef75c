package com.altatix.codemap

/** A file's outgoing links, busiest first. */
class CodeMapCompanionReadingOrderLambdaInlinedSortedByDescendingClosure1x1 : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int = compareValues(b.calls, a.calls)
}
