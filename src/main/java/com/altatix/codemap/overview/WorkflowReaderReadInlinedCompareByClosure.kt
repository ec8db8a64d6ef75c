/*
 * Orders workflows by where their stage sits in Stages.ORDER, with earlier stages first.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.pipeline.Stages

class WorkflowReaderReadInlinedCompareByClosure : Comparator<OverviewWorkflow> {

    override fun compare(a: OverviewWorkflow, b: OverviewWorkflow): Int {
        // A stage missing from ORDER gets index -1, so it sorts before every listed stage.
        return compareValues(
            Stages.ORDER.indexOf(a.stage),
            Stages.ORDER.indexOf(b.stage)
        )
    }
}
