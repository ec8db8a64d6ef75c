package com.altatix.codemap.overview

/** Groups architecture names by the names themselves. */
class PatternFinderArchitectureInlinedGroupingByClosure(private val source: Iterable<String>) : Grouping<String, String> {
  override fun sourceIterator(): Iterator<String> = source.iterator()

  /**
   * Each name is its own key, so a group collects the duplicates of one name.
   */
  override fun keyOf(element: String): String = element
}
