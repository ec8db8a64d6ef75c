/*
 * Orders strings by length, shortest first, and equal lengths compare as equal.
 */
package com.altatix.codemap.overview

class PatternFinderExampleInlinedSortedByClosure : Comparator<String> {
  override fun compare(a: String, b: String): Int = compareValues(a.length, b.length)
}
