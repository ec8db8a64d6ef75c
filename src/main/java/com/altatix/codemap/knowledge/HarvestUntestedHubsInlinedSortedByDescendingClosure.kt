package com.altatix.codemap.knowledge

import com.altatix.codemap.MapFile

/** Orders map files by fan-in, highest first. */
class HarvestUntestedHubsInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as MapFile).fanIn, (a as MapFile).fanIn)
}
