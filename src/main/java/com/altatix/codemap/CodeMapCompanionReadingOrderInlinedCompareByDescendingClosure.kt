package com.altatix.codemap

/** Start files by entry score, highest first. */
class CodeMapCompanionReadingOrderInlinedCompareByDescendingClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int = compareValues(b.entryScore, a.entryScore)
}
