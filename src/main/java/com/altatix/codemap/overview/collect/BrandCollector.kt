/*
 * Finds the product brand with BrandFinder over the built apps and then adds its website. This
 * runs in two ordered steps because Website.find needs the brand name that the first step found.
 */
package com.altatix.codemap.overview.collect

import com.altatix.client.response.OverviewBrand
import com.altatix.codemap.overview.BrandFinder
import com.altatix.codemap.overview.Website
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts

/** The product's name, tagline, images and the website the folder names. */
internal class BrandCollector : Collector<OverviewBrand> {
    override val provides = OverviewFacts.BRAND

    /** The apps' folders hold their icons. */
    override val needs = setOf(OverviewFacts.BUILT)

    override fun collect(folder: OpenFolder, facts: Facts): OverviewBrand {
        // Everything except the website comes from this BrandFinder result.
        val brand = BrandFinder(folder.files, facts.get(OverviewFacts.BUILT).apps, folder::text).find()
        // copy keeps every other brand field and only replaces website.
        return brand.copy(website = Website.find(folder.files, folder::text, brand.name))
    }
}
