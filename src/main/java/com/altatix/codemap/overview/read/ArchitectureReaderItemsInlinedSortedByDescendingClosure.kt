package com.altatix.codemap.overview.read

import com.altatix.codemap.MapLink

/** Orders module links strongest first: the most calls lead. */
internal class ArchitectureReaderItemsInlinedSortedByDescendingClosure : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int = compareValues(b.calls, a.calls)
}
