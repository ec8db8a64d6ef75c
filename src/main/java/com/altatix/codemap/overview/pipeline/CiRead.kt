package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewWorkflow

/** One CI system's reading of one workflow file. */
class CiRead(
    val workflow: OverviewWorkflow,
    /** job name → what it does. */
    val steps: Map<String, JobSteps> = emptyMap(),
    val after: List<String> = emptyList(),
    /** job → step id → values the step is handed. */
    val hands: Map<String, Map<String, List<String>>> = emptyMap(),
    val takes: Map<String, String> = emptyMap(),
) {
    /**
     * True when any job's steps deploy; false when no steps were read.
     */
    val deploys: Boolean get() = steps.values.any { it.deploys }
}
