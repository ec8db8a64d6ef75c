package com.altatix.codemap.insight

import com.altatix.client.response.FlowEdge

/** A function's outgoing calls in call-site order. */
class DomainMapperCandidatesLambdaInlinedSortedByClosure2x1 : Comparator<FlowEdge> {
    override fun compare(a: FlowEdge, b: FlowEdge): Int = compareValues(a.line, b.line)
}
