/*
 * Wraps another comparator and uses its result, except that when it returns 0 the tie is broken by
 * comparing workflow names in ascending natural order.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewWorkflow

class WorkflowReaderReadInlinedThenByClosure(
    private val comparator: Comparator<OverviewWorkflow>
) : Comparator<OverviewWorkflow> {
    override fun compare(a: OverviewWorkflow, b: OverviewWorkflow): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            a.name,
            b.name
        )
    }
}
