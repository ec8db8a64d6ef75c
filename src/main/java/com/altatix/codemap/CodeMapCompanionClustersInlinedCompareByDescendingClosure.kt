/*
 * Orders clusters by size, largest first.
 */
package com.altatix.codemap

/** Larger clusters first. */
class CodeMapCompanionClustersInlinedCompareByDescendingClosure : Comparator<List<String>> {
  /**
   * The operands are swapped, so sizes 5 and 2 give a negative result and the 5-element cluster
   * sorts first.
   */
  override fun compare(a: List<String>, b: List<String>): Int = compareValues(b.size, a.size)
}
