/*
 * Breaks ties left by the previous comparator with natural String order. Names that the previous
 * comparator treats as equal then still get a fixed, lexicographic order.
 */
package com.altatix.codemap.knowledge

internal class StartPageLayersInlinedThenByClosure3(
    private val previous: Comparator<String>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a, b)
    }
}
