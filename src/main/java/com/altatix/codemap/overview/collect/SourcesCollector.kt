package com.altatix.codemap.overview.collect

import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts

/** The files each part of the overview reads. */
internal class SourcesCollector : Collector<OverviewSources.Found> {
    override val provides = OverviewFacts.SOURCES

    /** Each app's own readme is read too. */
    override val needs = setOf(OverviewFacts.BUILT)

    override fun collect(folder: OpenFolder, facts: Facts) =
        OverviewSources(folder.files, facts.get(OverviewFacts.BUILT).apps, folder::text).find()
}
