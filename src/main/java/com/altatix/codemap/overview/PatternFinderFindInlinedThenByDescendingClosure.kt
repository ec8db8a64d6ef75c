package com.altatix.codemap.overview

import com.altatix.client.response.OverviewPattern

/** Breaks ties of the previous comparator by count, highest first. */
class PatternFinderFindInlinedThenByDescendingClosure(private val previous: Comparator<OverviewPattern>) : Comparator<OverviewPattern> {
  override fun compare(a: OverviewPattern, b: OverviewPattern): Int {
    val c = previous.compare(a, b)
    // The arguments are swapped for descending order, so counts 5 and 2 put the 5 first.
    return if (c != 0) c else compareValues(b.count, a.count)
  }
}
