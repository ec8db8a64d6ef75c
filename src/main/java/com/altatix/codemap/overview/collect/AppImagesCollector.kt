/*
 * Hands the built apps, the open folder's files and its text reader to a new BrandFinder and
 * returns its apps() map, whose values each hold two optional strings, so it can only run once the
 * BUILT fact is ready.
 */
package com.altatix.codemap.overview.collect

import com.altatix.codemap.overview.BrandFinder
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts

/** Each app's own icon and cover image. */
internal class AppImagesCollector : Collector<Map<String, Pair<String?, String?>>> {
    /**
     * The fact key this result is stored under in Facts.
     */
    override val provides = OverviewFacts.APP_IMAGES

    /** Derives from the built apps. */
    override val needs = setOf(OverviewFacts.BUILT)

    /**
     * Each call builds a fresh BrandFinder, and folder::text is bound so that all reads go through
     * this open folder.
     */
    override fun collect(folder: OpenFolder, facts: Facts) =
        BrandFinder(folder.files, facts.get(OverviewFacts.BUILT).apps, folder::text).apps()
}
