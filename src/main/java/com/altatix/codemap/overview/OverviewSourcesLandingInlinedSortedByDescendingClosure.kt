package com.altatix.codemap.overview

/** Sorts sources by line count, longest first. */
class OverviewSourcesLandingInlinedSortedByDescendingClosure : Comparator<OverviewSources.Source> {
  /**
   * The arguments are swapped in compareValues, which gives the descending order.
   */
  override fun compare(a: OverviewSources.Source, b: OverviewSources.Source): Int = compareValues(b.lines.size, a.lines.size)
}
