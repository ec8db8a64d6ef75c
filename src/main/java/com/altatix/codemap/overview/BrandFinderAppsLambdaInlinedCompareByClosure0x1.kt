package com.altatix.codemap.overview

class BrandFinderAppsLambdaInlinedCompareByClosure0x1 : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val ischangeA = a.lowercase().substringBeforeLast('/').contains("dev")
        val ischangeB = b.lowercase().substringBeforeLast('/').contains("dev")

        return compareValues(ischangeA, ischangeB)
    }
}
