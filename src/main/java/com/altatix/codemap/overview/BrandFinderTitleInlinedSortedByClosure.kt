/*
 * Ranks apps whose lowercased name contains any BrandFinder.LANDING entry as 0 and all others as
 * 1, so matching apps sort first.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewApp

class BrandFinderTitleInlinedSortedByClosure : Comparator<OverviewApp> {
    override fun compare(a: OverviewApp, b: OverviewApp): Int {
        val rankA =
            if (BrandFinder.LANDING.any { a.name.lowercase().contains(it) }) 0 else 1
        val rankB =
            if (BrandFinder.LANDING.any { b.name.lowercase().contains(it) }) 0 else 1

        // Two apps with the same rank compare as equal.
        return compareValues(rankA, rankB)
    }
}
