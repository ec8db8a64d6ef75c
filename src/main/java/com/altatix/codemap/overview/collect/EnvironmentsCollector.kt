package com.altatix.codemap.overview.collect

import com.altatix.codemap.overview.Environment
import com.altatix.codemap.overview.Environments
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts

/** The environments found in the folder, read together with the pipeline's workflows. */
internal class EnvironmentsCollector : Collector<List<Environment>> {
    override val provides = OverviewFacts.ENVIRONMENTS

    /** Needs the pipeline's workflows. */
    override val needs = setOf(OverviewFacts.PIPELINE)

    /**
     * This reads PIPELINE, and `needs` declares it. Keep the two in step when changing which facts
     * this collector reads.
     */
    override fun collect(folder: OpenFolder, facts: Facts) =
        Environments(folder, facts.get(OverviewFacts.PIPELINE)).find()
}
