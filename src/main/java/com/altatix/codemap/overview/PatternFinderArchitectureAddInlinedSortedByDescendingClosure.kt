/*
 * Orders file names by fanIn in the finder's map, highest first, and names absent from the map
 * count as zero.
 */
package com.altatix.codemap.overview

class PatternFinderArchitectureAddInlinedSortedByDescendingClosure(private val finder: PatternFinder) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val bFan = finder.map.files[b]?.fanIn ?: 0
    val aFan = finder.map.files[a]?.fanIn ?: 0
    return compareValues(bFan, aFan)
  }
}
