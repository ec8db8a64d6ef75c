package com.altatix.codemap.overview

import com.altatix.codemap.overview.read.OverviewReader

/** Sorts readers by the size of their `after` set, smallest first. */
class OverviewServiceStandingInlinedSortedByClosure : Comparator<OverviewReader> {
  /**
   * Sizes 2 and 5 give a negative result, so 2 sorts first.
   */
  override fun compare(a: OverviewReader, b: OverviewReader): Int = compareValues(a.after.size, b.after.size)
}
