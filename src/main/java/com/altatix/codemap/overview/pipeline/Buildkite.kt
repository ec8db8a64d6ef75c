/*
 * Turns one Buildkite pipeline file into a single CiRead. files chooses the candidate files, and
 * read walks the steps list once in order, turning each mapping step into an OverviewJob with its
 * own JobSteps and gathering branches and triggers along the way. Because wait steps move the
 * dependency window, reordering steps changes each job's needs. The jobs are then staged through
 * Stages and tied to apps through PipelineFiles.appsOf.
 */
package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.EnvironmentNames
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.StepTag
import com.altatix.codemap.overview.parse.WorkflowSteps
import com.altatix.codemap.overview.parse.YamlNode

/**
 * Buildkite: a pipeline file is a list of `steps:`. A command step is a job, a `wait` makes every
 * later step need the ones before it, a `block` waits for approval, a `trigger` starts another
 * pipeline and a `group` holds steps of its own. The pipeline a repository starts with is
 * `.buildkite/pipeline.yml` (or `buildkite.yml`); the others are uploaded by a step.
 */
class Buildkite : CiSystem {
    override val id = "buildkite"
    override val name = "Buildkite"

    /**
     * For example, .buildkite/deploy.yml with a top-level steps key qualifies, but
     * ci/buildkite.yml does not, because its stem is ci/buildkite.
     */
    override fun files(files: PipelineFiles) = files.files.filter { path ->
        FileNames.isYaml(path) && (path.startsWith(".buildkite/") || path.substringBeforeLast('.') == "buildkite") &&
            files.yaml(path)?.get("steps") != null
    }

    override fun read(file: String, files: PipelineFiles): List<CiRead> {
        // Throws IllegalStateException when the file is not a YAML mapping.
        val top = checkNotNull(files.yaml(file)?.takeIf { it.mapping }) { "not a mapping" }
        // Root pipelines keep the plain system name, and every other file appends FileNames.name
        // of the file with its last extension cut off.
        val name = if (file.substringBeforeLast('.') in ROOTS) this.name else "${this.name} · ${FileNames.name(file).substringBeforeLast('.')}"
        val read = linkedMapOf<String, JobSteps>()
        val jobs = mutableListOf<OverviewJob>()
        val branches = mutableListOf<String>()
        val triggers = linkedSetOf<String>()
        // before holds the keys that each later job depends on, and since collects the keys added
        // after the most recent wait.
        var before = emptyList<String>()
        var since = mutableListOf<String>()

        fun add(step: YamlNode) {
            val steps = JobSteps()
            val label = (step["label"] ?: step["name"] ?: step["block"] ?: step["trigger"])?.text
            when {
                step["block"] != null || step["input"] != null -> steps.add(WorkflowSteps.APPROVAL)
                step["trigger"] != null -> steps.add(StepTag("dispatch", "starts the ${step["trigger"]?.text} pipeline", id))
            }
            val commands = PipelineFiles.strings(step["command"] ?: step["commands"])
            if (commands.isNotEmpty()) files.scripts.run(commands.joinToString("\n"), null, steps)
            // For example, a third step with no key, id or label becomes "step 3". A repeated key
            // replaces the earlier entry in read but still adds another job.
            val key = (step["key"] ?: step["id"])?.text ?: label ?: "step ${jobs.size + 1}"
            read[key] = steps
            since += key

            // Negated and wildcard filters are dropped, so a plain name such as main becomes both
            // a branch limit and a push trigger.
            PipelineFiles.strings(step["branches"]).filterNot { it.startsWith('!') || '*' in it }.forEach {
                branches += it
                triggers += Triggers.pushTo(listOf(it))
            }
            step["if"]?.text?.let { condition ->
                if ("build.pull_request" in condition) triggers += Triggers.PULL
                if ("build.tag" in condition) triggers += Triggers.TAG
            }
            // Variables are tried in list order. For each one, the step's env comes before the
            // top-level env, and the top-level env only counts when this step deploys.
            val environment = PipelineFiles.ENVIRONMENT_VARIABLES.firstNotNullOfOrNull { variable ->
                (step.at("env", variable) ?: top.at("env", variable)?.takeIf { steps.deploys })?.text?.let(EnvironmentNames::of)
            }
            jobs += OverviewJob(
                key,
                label ?: key,
                (before + PipelineFiles.strings(step["depends_on"])).distinct(),
                environment,
                steps.shown(file, step.line),
                step.line,
            )
        }

        fun walk(steps: List<YamlNode>) {
            for (step in steps) when {
                // Given A, B, wait, C, job C needs A and B, while jobs before the first wait need
                // only their own depends_on.
                step.text == WAIT || step[WAIT] != null -> {
                    before = since
                    since = mutableListOf()
                }
                // Group members are walked in place, so they share the wait window with the steps
                // around them.
                step["group"] != null -> walk(step["steps"]?.children.orEmpty())
                step.mapping -> add(step)
            }
        }
        walk(top["steps"]?.children.orEmpty())

        // When no branch or if trigger is found, a root pipeline counts as push-started and any
        // other file counts as called.
        val found = triggers.toList().ifEmpty { listOf(if (file.substringBeforeLast('.') in ROOTS) Triggers.PUSH else Triggers.CALLED) }
        // A job deploys if its scripts mark it as deploying or it names an environment.
        val deploying = read.filterValues { it.deploys }.keys + jobs.filter { it.environment != null }.map { it.id }
        val stage = Stages.of(name, found, jobs, deploying.isNotEmpty())
        val placed = Stages.placed(jobs, deploying, stage, listOf(name), branches)
        return listOf(
            CiRead(
                OverviewWorkflow(
                    file, name, found, placed, stage,
                    apps = files.appsOf(read.values.flatMap { it.paths }, read.values.flatMap { it.images }),
                    system = id,
                ),
                steps = read,
            ),
        )
    }

    private companion object {
        /** The files Buildkite reads first, without their extension. */
        val ROOTS = setOf(".buildkite/pipeline", "buildkite")

        const val WAIT = "wait"
    }
}
