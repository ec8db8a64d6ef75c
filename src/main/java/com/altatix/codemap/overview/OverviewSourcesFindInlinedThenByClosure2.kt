package com.altatix.codemap.overview

/**
 * Breaks ties of the previous comparator by path nesting depth (count of '/')
 * ascending.
 */
class OverviewSourcesFindInlinedThenByClosure2(private val previous: Comparator<String>) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val c = previous.compare(a, b)
    // Depth is only the tie-breaker here, so "a/b" (1) precedes "a/b/c" (2) when previous ties.
    return if (c != 0) c else compareValues(a.count { it == '/' }, b.count { it == '/' })
  }
}
