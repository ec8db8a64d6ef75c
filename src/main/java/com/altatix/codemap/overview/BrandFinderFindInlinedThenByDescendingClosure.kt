/*
 * Wraps previous and breaks its ties by BrandFinder.sizeOf of each string's finder.name, in
 * descending order.
 */
package com.altatix.codemap.overview

class BrandFinderFindInlinedThenByDescendingClosure(
    private val previous: Comparator<String>,
    private val finder: BrandFinder,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val order = previous.compare(a, b)
        return if (order != 0) {
            order
        } else {
            // Descending by size: b is compared against a
            val sizeB = BrandFinder.sizeOf(finder.name(b))
            val sizeA = BrandFinder.sizeOf(finder.name(a))
            // Example: with size 5 for a and 3 for b, compareValues(3, 5) is negative, so a sorts
            // first.
            compareValues(sizeB, sizeA)
        }
    }
}
