/*
 * Produces the BUILT fact that the image, brand, pipeline and sources collectors declare in their
 * needs and read. It takes the MAP fact from Facts and passes it to OverviewBuilder together with
 * the folder's files, its left value, the optional route scanner, the screen reader and the text
 * reader.
 */
package com.altatix.codemap.overview.collect

import com.altatix.apidoc.ApiScan
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts
import com.altatix.codemap.overview.parse.NativeScreens

/** The apps, their links, tags and entry points, built over the map the collectors are given. */
internal class AppsCollector(
    private val routes: ((List<String>) -> ApiScan)?,
    private val screens: (String, String) -> NativeScreens.FileScreens,
) : Collector<OverviewBuilder.Built> {
    override val provides = OverviewFacts.BUILT

    /**
     * routes may be null and is passed to OverviewBuilder as it is.
     */
    override fun collect(folder: OpenFolder, facts: Facts) =
        OverviewBuilder(facts.get(OverviewFacts.MAP), folder.files, folder.left, routes, screens, folder::text).build()
}
