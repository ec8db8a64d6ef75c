package com.altatix.codemap.overview.collect

import com.altatix.client.response.OverviewStep
import com.altatix.codemap.overview.StartSteps
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts

/** The start steps for the apps that were built. */
internal class StartStepsCollector : Collector<List<OverviewStep>> {
    override val provides = OverviewFacts.STEPS

    /** Derives from the built apps. */
    override val needs = setOf(OverviewFacts.BUILT)

    /**
     * This reads only the `apps` of the BUILT fact, which `needs` declares. Any other fact read
     * here must be added to `needs` too.
     */
    override fun collect(folder: OpenFolder, facts: Facts) =
        StartSteps(folder, facts.get(OverviewFacts.BUILT).apps).find()
}
