package com.altatix.codemap.overview

// Falls back to the map entries' values, in descending order, when the first comparator ties.
class WebsiteFindInlinedThenByDescendingClosure2<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // The tie-break compares b before a, so larger entry values come first and null values
        // sort last.
        return if (previousCompare != 0) previousCompare else compareValues(
            (b as Map.Entry<*, *>).value as Comparable<*>?,
            (a as Map.Entry<*, *>).value as Comparable<*>?
        )
    }
}
