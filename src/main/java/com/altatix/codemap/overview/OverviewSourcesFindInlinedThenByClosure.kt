package com.altatix.codemap.overview

/** Breaks ties of the previous comparator by the strings' natural order. */
class OverviewSourcesFindInlinedThenByClosure(private val previous: Comparator<String>) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val c = previous.compare(a, b)
    // The fallback uses String.compareTo, which is case-sensitive, so "B" sorts before "a".
    return if (c != 0) c else compareValues(a, b)
  }
}
