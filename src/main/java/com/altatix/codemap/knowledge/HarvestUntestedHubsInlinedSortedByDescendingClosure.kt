package com.altatix.codemap.knowledge

import com.altatix.codemap.MapFile

/** Orders map files by fan-in, highest first. */
class HarvestUntestedHubsInlinedSortedByDescendingClosure : Comparator<MapFile> {
    /**
     * Arguments are swapped so the larger fan-in sorts first.
     */
    override fun compare(a: MapFile, b: MapFile): Int =
        compareValues(b.fanIn, a.fanIn)
}
