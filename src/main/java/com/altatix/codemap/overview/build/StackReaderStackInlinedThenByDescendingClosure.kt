package com.altatix.codemap.overview.build

import com.altatix.client.response.OverviewTech

/** Breaks ties of the previous order by share, largest first; a missing share counts as 0. */
internal class StackReaderStackInlinedThenByDescendingClosure(private val previous: Comparator<OverviewTech>) : Comparator<OverviewTech> {
    /**
     * The share compares only on a tie, with b and a swapped for descending order: shares 0.7 and
     * null give 0.7 first.
     */
    override fun compare(a: OverviewTech, b: OverviewTech): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(b.share ?: 0.0, a.share ?: 0.0)
}
