/*
 * Sorts cycles by length, longest first.
 */
package com.altatix.codemap

/** Larger cycles first. */
class CodeMapCompanionCyclesInlinedSortedByDescendingClosure : Comparator<List<String>> {
  /**
   * Swapping a and b reverses the natural order, so a 4-cycle sorts before a 3-cycle.
   */
  override fun compare(a: List<String>, b: List<String>): Int = compareValues(b.size, a.size)
}
