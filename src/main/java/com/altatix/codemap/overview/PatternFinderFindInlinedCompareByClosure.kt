/*
 * Ranks each pattern 0 when its kind is exactly "architecture" and 1 otherwise, then compares the
 * ranks.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewPattern

/** Orders "architecture" patterns before all other kinds. */
class PatternFinderFindInlinedCompareByClosure : Comparator<OverviewPattern> {
  override fun compare(a: OverviewPattern, b: OverviewPattern): Int {
    val ka = if (a.kind == "architecture") 0 else 1
    val kb = if (b.kind == "architecture") 0 else 1
    // All non-architecture kinds tie with one another.
    return compareValues(ka, kb)
  }
}
