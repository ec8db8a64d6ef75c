/*
 * Breaks ties left by the previous comparator by '/' count, so shallower paths sort first.
 */
package com.altatix.codemap.overview

class OverviewSourcesFindInlinedThenByClosure4(private val previous: Comparator<String>) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val c = previous.compare(a, b)
    return if (c != 0) c else compareValues(a.count { it == '/' }, b.count { it == '/' })
  }
}
