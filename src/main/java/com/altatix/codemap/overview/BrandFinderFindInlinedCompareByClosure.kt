/*
 * Sorts strings with "dev" before their last slash after those without; a string with no slash is
 * checked whole.
 */
package com.altatix.codemap.overview

class BrandFinderFindInlinedCompareByClosure : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val devA = a.lowercase().substringBeforeLast('/').contains("dev")
        val devB = b.lowercase().substringBeforeLast('/').contains("dev")

        return compareValues(devA, devB)
    }
}
