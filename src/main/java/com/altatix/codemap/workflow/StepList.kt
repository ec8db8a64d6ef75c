package com.altatix.codemap.workflow

import com.altatix.client.workflow.WorkflowStep
import com.altatix.codemap.overview.parse.YamlNode

/** The steps of a job, in order, with the line each begins on and shown as a person would read it. */
object StepList {
    /**
     * Only mapping steps are kept; a missing `steps` gives an empty list.
     */
    fun of(job: YamlNode): List<WorkflowStep> = job["steps"]
        ?.children
        .orEmpty()
        .filter { it.mapping }
        .map { step ->
            val uses = step["uses"]?.text?.substringBefore('@')
            val run = step["run"]?.text
            WorkflowStep(
                name = step["name"]?.text ?: uses ?: run?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim() ?: "step",
                line = step.line,
                uses = uses,
                run = run,
            )
        }
}
