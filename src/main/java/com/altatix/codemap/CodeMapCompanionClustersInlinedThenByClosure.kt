/*
 * Adds a tie-breaker to any cluster comparator.
 */
package com.altatix.codemap

class CodeMapCompanionClustersInlinedThenByClosure(
  private val base: Comparator<List<String>>,
) : Comparator<List<String>> {
  override fun compare(a: List<String>, b: List<String>): Int {
    val previousCompare = base.compare(a, b)
    // When the base comparator ties, the cluster whose first element is alphabetically smaller
    // comes first; first() throws on an empty cluster.
    return if (previousCompare != 0) previousCompare else compareValues(a.first(), b.first())
  }
}
