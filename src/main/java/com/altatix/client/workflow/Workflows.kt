package com.altatix.client.workflow

import com.altatix.client.response.OverviewWorkflow

/** A workflow file's path and text, as the page sends it to be read. */
data class WorkflowText(val path: String, val text: String)

/** One step of a workflow job: what it uses or runs. */
data class WorkflowStep(val name: String, val line: Int, val uses: String?, val run: String?)

/** A name a workflow defines (a job, an input, a secret…). */
data class WorkflowName(val name: String, val kind: String, val line: Int)

/** Something in a workflow that does not hold, with what to write instead. */
data class WorkflowFinding(val line: Int, val kind: String, val text: String, val message: String, val replacement: String? = null)

/** A workflow file read: its overview, the steps of each job, its names and findings. */
data class WorkflowPicture(
    val overview: OverviewWorkflow?,
    val steps: Map<String, List<WorkflowStep>> = emptyMap(),
    val names: List<WorkflowName> = emptyList(),
    val findings: List<WorkflowFinding> = emptyList(),
    val checked: Int = 0,
)
