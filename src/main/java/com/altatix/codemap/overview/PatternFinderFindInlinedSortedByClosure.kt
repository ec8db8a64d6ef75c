/*
 * Orders map entries by their String key in natural order and ignores their values.
 */
package com.altatix.codemap.overview

class PatternFinderFindInlinedSortedByClosure : Comparator<Map.Entry<String, *>> {
  override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int = compareValues(a.key, b.key)
}
