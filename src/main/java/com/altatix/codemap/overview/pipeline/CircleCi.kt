package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.EnvironmentNames
import com.altatix.codemap.overview.parse.StepTag
import com.altatix.codemap.overview.parse.WorkflowSteps
import com.altatix.codemap.overview.parse.YamlNode

/**
 * CircleCI
 *
 * One config file. Workflows live under `workflows:`, and orbs are brought in as steps from `steps:`.
 * If there is no `workflows:` block, the config may define a `build:` job only.
 */
class CircleCi : CiSystem {
    override val id = "circleci"
    override val name = "CircleCI"
    /**
     * Keeps the order of FILES and returns only files that exist.
     */
    override fun files(files: PipelineFiles) = FILES.filter { it in files.known }

    override fun read(file: String, files: PipelineFiles): List<CiRead> {
        // Throws when the file is missing or its top level is not a mapping.
        val root = files.yaml(file)?.takeIf { it.mapping } ?: error("not a mapping")
        // Orb values look like `namespace/orb@version`; the version is dropped and entries without
        // a text value are skipped.
        val orbs = root["orbs"]?.children.orEmpty()
            .mapNotNull { it.key?.let { k -> k to (it.text ?: return@mapNotNull null).substringBefore('@') } }.toMap()
        val commands = root["commands"]?.children.orEmpty().mapNotNull { it.key?.let { k -> k to it } }.toMap()
        val defined = root["jobs"]?.children.orEmpty().mapNotNull { it.key?.let { k -> k to it } }.toMap()

        val workflows = root["workflows"]?.children.orEmpty()
            // `version:` sits next to the workflow names at the same indent but is not one.
            .filter { it.key != "version" && it.mapping }
        if (workflows.isEmpty()) {
            // Without workflows, fall back to a single job named `build`.
            val job = defined["build"] ?: error("no workflows")
            val steps = JobSteps()
            job["steps"]?.children.orEmpty().forEach { step(it, steps, files, orbs, commands, COMMAND_DEPTH) }
            val jobs = listOf(
                OverviewJob(
                    id = IMPLICIT,
                    name = IMPLICIT,
                    needs = emptyList(),
                    environment = null,
                    steps = steps.shown(file, job.line),
                    line = job.line,
                ),
            )
            // The implicit `build` job is always reported as push-triggered.
            val triggers = listOf("push")
            val stage = Stages.of(name = name, triggers = triggers, jobs = jobs, deploys = steps.deploys)
            return listOf(
                CiRead(
                    workflow = OverviewWorkflow(
                        file = file,
                        name = name,
                        triggers = triggers,
                        jobs = Stages.placed(jobs, setOfNotNull(IMPLICIT.takeIf { steps.deploys }), stage, listOf(name), emptyList()),
                        stage = stage,
                        apps = files.appsOf(steps.paths, steps.images),
                        system = id,
                    ),
                    steps = mapOf(IMPLICIT to steps),
                ),
            )
        }

        return workflows.map { w ->
            val stepsByJob = linkedMapOf<String, JobSteps>()
            // Branch and tag filters of all jobs, collected for the workflow's triggers.
            val branches = mutableSetOf<String>()
            val tags = mutableSetOf<String>()
            var ordinaryPush = false
            val jobs = w["jobs"]?.children.orEmpty().mapNotNull {
                // `- job: { requires: [...] }` is a map with one key; `- lint: {...}` too.
                val name = it.text ?: it.children.singleOrNull()?.key ?: return@mapNotNull null
                val config = it.children.singleOrNull()
                val job = defined[name]
                // `name:` lets one defined job appear twice; entries are keyed by this name, so a
                // repeated name keeps the last one's steps.
                val jobName = config?.get("name")?.text ?: name

                val steps = JobSteps()
                job?.get("steps")?.children.orEmpty().forEach { s -> step(s, steps, files, orbs, commands, COMMAND_DEPTH) }
                job?.get("working_directory")?.text?.let(steps.paths::add)
                // An orb job (`orb/job`) has no definition under `jobs:`.
                if (job == null && name.contains('/'))
                    // The alias from `orbs:` is resolved to its orb name; an alias not declared
                    // there is used unchanged.
                    WorkflowSteps.ofOrb(orbs[name.substringBefore('/')] ?: name.substringBefore('/'), name.substringAfter('/'))
                        ?.let(steps::add)
                if (config?.get("type")?.value == "approval") steps.add(WorkflowSteps.APPROVAL)
                stepsByJob[jobName] = steps

                val filters = config?.at("filters", "branches", "only")
                // A job that ignores every branch (`ignore: /.*/`) runs on its tags only, never on a push.
                val noBranch = "/.*/" in PipelineFiles.strings(config?.at("filters", "branches", "ignore"))
                // `addAll` returns a non-null Boolean, so the fallback runs only when no `only`
                // branches are listed.
                PipelineFiles.strings(filters).ifEmpty { null }
                    ?.let(branches::addAll) ?: run { if (!noBranch) ordinaryPush = true }
                tags += PipelineFiles.strings(config?.at("filters", "tags", "only"))

                OverviewJob(
                    id = jobName,
                    name = jobName,
                    needs = PipelineFiles.strings(config?.get("requires")),
                    // Contexts can name the job's environment.
                    environment = PipelineFiles.strings(config?.get("context"))
                        .flatMap(EnvironmentNames::named).distinct().singleOrNull(),
                    steps = steps.shown(file, job?.line ?: it.line),
                    line = job?.line ?: it.line,
                )
            }

            val label = w.key ?: name
            val triggers = buildList {
                // A scheduled workflow reports only the schedule; branch and tag filters are
                // ignored.
                if (w["triggers"]?.children.orEmpty().any { it.get("schedule") != null }) add("on a schedule")
                else {
                    // An empty allowlist means all push events, not no push events.
                    if (ordinaryPush || (branches.isEmpty() && tags.isEmpty())) add("push")
                    // Regex branch filters get no trigger line of their own, yet they still keep
                    // `branches` non-empty and so suppress the plain "push" above.
                    addAll(branches.filterNot { it.startsWith('/') }.map { Triggers.pushTo(listOf(it)) })
                    Triggers.tag(tags.toList()).takeIf { tags.isNotEmpty() }?.let { add(it) }
                }
            }
            // A job counts as deploying if its steps deploy or it has an environment; the same set
            // is passed to `placed` below.
            val stage = Stages.of(label, triggers, jobs = jobs, deploys = stepsByJob.any { it.value.deploys } || jobs.any { it.environment != null })
            CiRead(
                workflow = OverviewWorkflow(
                    file = file, name = label, triggers = triggers, jobs = Stages.placed(jobs, stepsByJob.filterValues { it.deploys }.keys + jobs.filter { it.environment != null }.map { it.id }, stage, listOf(label), branches.toList()),
                    stage = stage,
                    apps = files.appsOf(stepsByJob.values.flatMap { it.paths }, stepsByJob.values.flatMap { it.images }),
                    system = id,
                    id = "$file#$label",
                ),
                steps = stepsByJob,
            )
        }
    }

    /**
     * CircleCI composes command to command; nested commands are followed at most [depth] levels,
     * which also stops self-referencing commands.
     */
    private fun step(step: YamlNode, into: JobSteps, files: PipelineFiles, orbs: Map<String, String>, commands: Map<String, YamlNode>, depth: Int) {
        val name = step.text ?: step.children.singleOrNull()?.key ?: return
        val value = step.children.singleOrNull()
        when {
            // `run` is matched first, so a local command named `run` is never expanded.
            name == "run" -> {
                val dir = value?.get("working_directory")?.text
                dir?.let(into.paths::add)
                (value?.text ?: value?.get("command")?.text)?.let { files.scripts.run(it, dir, into) }
            }
            // `when`/`unless` are transparent: their inner steps keep the same depth, so they
            // never use up command hops.
            name == "when" || name == "unless" ->
                value?.get("steps")?.children.orEmpty().forEach { step(it, into, files, orbs, commands, depth) }
            // Expansion only decrements here, so with COMMAND_DEPTH 3 a chain A→B→C is expanded
            // and a fourth command is skipped; a self-referencing command expands three times,
            // then stops.
            commands.containsKey(name) -> if (depth > 0)
                commands.getValue(name)["steps"]?.children.orEmpty().forEach { step(it, into, files, orbs, commands, depth - 1) }
            // Orb commands (`orb/command`) are tagged by the orb they come from.
            name.contains('/') -> WorkflowSteps.ofOrb(orbs[name.substringBefore('/')] ?: name.substringBefore('/'), name.substringAfter('/'))
                ?.let(into::add)
        }
    }

    private companion object {
        val FILES = listOf(".circleci/config.yml", ".circleci/config.yaml")
        const val IMPLICIT = "build"

        /**
         * How many command-to-command hops are followed.
         */
        const val COMMAND_DEPTH = 3
    }
}
