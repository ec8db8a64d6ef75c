package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.EnvironmentNames
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.StepTag
import com.altatix.codemap.overview.parse.WorkflowSteps
import com.altatix.codemap.overview.parse.YamlNode

/**
 * GitHub Actions: each file in `.github/workflows/` is one workflow. Its `on:` gives the triggers,
 * each job's `run:` steps are followed as scripts and its `uses:` steps are tagged by action. A job
 * that `uses:` a workflow of this folder calls it, and what it hands that workflow `with:` is kept
 * for the called workflow's `${{ inputs.… }}` environment.
 */
class GithubActions : CiSystem {
    override val id = "github"
    override val name = "GitHub Actions"

    override fun files(files: PipelineFiles) = files.files.filter(FileNames::isWorkflow)

    override fun read(file: String, files: PipelineFiles): List<CiRead> {
        val root = checkNotNull(files.yaml(file)?.takeIf { it.mapping }) { "not a mapping" }
        val name = root["name"]?.text?.takeIf { EXPRESSION !in it } ?: FileNames.name(file).substringBeforeLast('.')
        val on = root["on"]
        val (triggers, branches) = triggers(on)
        val workingDirectory = root.at("defaults", "run", "working-directory")?.text

        val read = linkedMapOf<String, JobSteps>()
        val hands = linkedMapOf<String, Map<String, List<String>>>()
        val takes = linkedMapOf<String, String>()
        val paths = PipelineFiles.strings(on?.at("push", "paths")) + PipelineFiles.strings(on?.at("pull_request", "paths"))
        val jobs = root["jobs"]?.children.orEmpty().filter { it.key != null && it.mapping }.map { job ->
            val id = job.key!!
            val steps = JobSteps()
            // A job that runs another workflow of this folder calls it.
            val child = job["uses"]?.text?.takeIf { it.startsWith("./") }?.removePrefix("./")
            if (child != null) {
                steps.add(StepTag("calls", "runs ${FileNames.name(child).substringBeforeLast('.')}", this.id))
                hands[id] = job["with"]?.children.orEmpty().mapNotNull { input ->
                    input.key?.let { key -> input.text?.takeIf { EXPRESSION !in it }?.let { key to listOf(it) } }
                }.toMap()
            } else {
                job["uses"]?.text?.let { steps.actions += it }
            }
            val directory = job.at("defaults", "run", "working-directory")?.text ?: workingDirectory
            job["steps"]?.children.orEmpty().forEach { step(it, directory, steps, files) }
            read[id] = steps

            // An environment written as an input is the one the caller hands over.
            val written = job["environment"]?.let { it.text ?: it["name"]?.text }
            INPUT.find(written.orEmpty())?.let { takes[id] = it.groupValues[1] }
            val environment = written?.takeIf { EXPRESSION !in it }
                ?: PipelineFiles.ENVIRONMENT_VARIABLES.firstNotNullOfOrNull { key ->
                    (job.at("env", key) ?: root.at("env", key)?.takeIf { steps.deploys })?.text
                        ?.takeIf { EXPRESSION !in it }
                        ?.let(EnvironmentNames::of)
                }
            OverviewJob(
                id,
                job["name"]?.text?.takeIf { EXPRESSION !in it } ?: id,
                PipelineFiles.strings(job["needs"]),
                environment,
                steps.shown(file, job.line),
                job.line,
                child,
            )
        }

        val deploying = read.filterValues { it.deploys }.keys + jobs.filter { it.environment != null }.map { it.id }
        val stage = Stages.of(name, triggers, jobs, deploying.isNotEmpty())
        val placed = Stages.placed(jobs, deploying, stage, listOf(name), branches)
        return listOf(
            CiRead(
                OverviewWorkflow(
                    file, name, triggers, placed, stage,
                    apps = files.appsOf(paths + read.values.flatMap { it.paths }, read.values.flatMap { it.images }),
                    system = id,
                ),
                steps = read,
                after = PipelineFiles.strings(on?.at("workflow_run", "workflows")),
                hands = hands,
                takes = takes,
            ),
        )
    }

    /** One step: a `run:` script is followed, a `uses:` action is tagged and what it is given is kept. */
    private fun step(step: YamlNode, directory: String?, into: JobSteps, files: PipelineFiles) {
        step["run"]?.text?.let { script ->
            val dir = step["working-directory"]?.text ?: directory
            dir?.let(into.paths::add)
            files.scripts.run(script, dir, into)
        }
        val uses = step["uses"]?.text ?: return
        into.actions += uses
        WorkflowSteps.ofAction(uses)?.let(into::add)
        val with = step["with"]
        PATH_INPUTS.mapNotNull { with?.get(it)?.text }.filter { EXPRESSION !in it }.forEach(into.paths::add)
        with?.get("tags")?.text?.split('\n', ',')?.map { it.trim() }?.filter { it.isNotEmpty() && EXPRESSION !in it }
            ?.forEach(into.images::add)
    }

    /** What starts the workflow, and the branches its pushes are limited to. */
    private fun triggers(on: YamlNode?): Pair<List<String>, List<String>> {
        if (on == null) return emptyList<String>() to emptyList()
        val events = if (on.mapping) on.children.mapNotNull { it.key } else PipelineFiles.strings(on)
        val branches = PipelineFiles.strings(on.at("push", "branches"))
        val triggers = events.flatMap { event ->
            when (event) {
                "push" -> {
                    val tags = PipelineFiles.strings(on.at("push", "tags"))
                    listOfNotNull(
                        Triggers.pushTo(branches).takeIf { branches.isNotEmpty() || tags.isEmpty() },
                        Triggers.tag(tags).takeIf { tags.isNotEmpty() },
                    )
                }
                "pull_request", "pull_request_target" -> listOf(Triggers.PULL)
                "workflow_dispatch" -> listOf(Triggers.MANUAL)
                "schedule" -> listOf(Triggers.SCHEDULE)
                "workflow_call", "workflow_run" -> listOf(Triggers.CALLED)
                "release" -> listOf(Triggers.RELEASE)
                else -> listOf(event.replace('_', ' '))
            }
        }
        return triggers.distinct() to branches
    }

    private companion object {
        /** How GitHub writes an expression; a value holding one is not a name. */
        const val EXPRESSION = "\${{"

        /** `${{ inputs.environment }}`: the input a value is handed in. */
        val INPUT = Regex("""\$\{\{\s*inputs\.([A-Za-z0-9_-]+)\s*}}""")

        /** The inputs of an action that name a folder or file of this repository. */
        val PATH_INPUTS = listOf("context", "file", "working-directory")
    }
}
