package com.altatix.codemap.overview.collect

import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.WorkflowReader
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts

/** The CI workflows and deploy files, each tied to the apps it ships. */
internal class PipelineCollector : Collector<List<OverviewWorkflow>> {
    override val provides = OverviewFacts.PIPELINE

    /** Derives from the built apps. */
    override val needs = setOf(OverviewFacts.BUILT)

    override fun collect(folder: OpenFolder, facts: Facts) =
        WorkflowReader(folder.files, facts.get(OverviewFacts.BUILT).apps, folder::text).read()
}
