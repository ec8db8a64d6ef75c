/*
 * Orders path strings by their count of '/', shallowest first.
 */
package com.altatix.codemap.overview

class OverviewSourcesFindInlinedSortedByClosure : Comparator<String> {
  override fun compare(a: String, b: String): Int = compareValues(a.count { it == '/' }, b.count { it == '/' })
}
