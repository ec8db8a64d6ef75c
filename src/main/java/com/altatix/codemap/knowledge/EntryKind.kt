/*
 * Names the four entry kinds as strings; ALL fixes the index's section order.
 */
package com.altatix.codemap.knowledge

object EntryKind {
    const val CONCEPT = "concept"
    const val FLOW = "flow"
    const val RULE = "rule"
    const val GOTCHA = "gotcha"

    val ALL: List<String> = listOf(CONCEPT, FLOW, RULE, GOTCHA)
}
