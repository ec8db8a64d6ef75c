/*
 * Reads every pipeline file that the CI systems and deploy descriptions find, then links the
 * resulting workflows to one another. The lazy reads list feeds both entry points. runs turns each
 * job's commands and actions into CiRun records, each flagged with whether a push or proposal
 * trigger reaches the workflow directly or through its callers. read fills in which workflow each
 * job calls, passes environment names from calling jobs to called ones, records who starts each
 * workflow and returns the list sorted. Neither entry point changes the reads, so they can be
 * called in any order.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.pipeline.CiRead
import com.altatix.codemap.overview.pipeline.CiRun
import com.altatix.codemap.overview.pipeline.CiSystems
import com.altatix.codemap.overview.pipeline.DeployFiles
import com.altatix.codemap.overview.pipeline.JobSteps
import com.altatix.codemap.overview.pipeline.PipelineFiles
import com.altatix.codemap.overview.pipeline.Stages
import com.altatix.codemap.overview.pipeline.Triggers

class WorkflowReader(files: List<String>, apps: List<OverviewApp> = emptyList(), read: (String) -> String) {
    private val folder = PipelineFiles(files, apps, read)

    /**
     * Built once on first use. A file whose read throws or returns null still yields a placeholder
     * workflow named after the file, with no jobs, so it stays in the list. Files are sorted
     * within each system, which keeps the order stable.
     */
    private val reads: List<CiRead> by lazy {
        CiSystems.ALL
            .flatMap { it.files(folder).sorted().flatMap { file -> runCatching { it.read(file, folder) }.getOrNull() ?: listOf(CiRead(OverviewWorkflow(file, FileNames.name(file) + " (could not be read)", emptyList(), emptyList(), "other", system = it.id))) } } +
            DeployFiles(folder).read()
    }

    fun runs(): List<CiRun> {
        val byName = reads.associateBy { it.workflow.name }
        val callers = HashMap<String, MutableList<CiRead>>()
        // Maps a called workflow id to the reads whose jobs call it.
        reads.forEach { r -> r.workflow.jobs.forEach { j -> j.calls?.let { callers.getOrPut(it) { mutableListOf() }.add(r) } } }
        // A workflow that runs after another counts that one as a caller; after names that match
        // no workflow name are dropped.
        reads.forEach { r -> r.after.forEach { name -> byName[name]?.let { t -> callers.getOrPut(r.workflow.id) { mutableListOf() }.add(t) } } }
        // True when r, or any workflow that reaches it through callers, has a push or proposal
        // trigger. The shared seen set stops the walk on cycles, so a loop A→B→A where neither is
        // triggered returns false.
        fun runsBefore(r: CiRead, seen: MutableSet<String> = HashSet()): Boolean {
            if (runsOwn(r)) return true
            if (!seen.add(r.workflow.id)) return false
            return callers[r.workflow.id].orEmpty().any { runsBefore(it, seen) }
        }
        return reads.flatMap { r ->
            val checks = runsBefore(r)
            r.workflow.jobs.flatMap { job ->
                val steps = r.steps[job.id]
                steps?.let { steps ->
            val paths = steps.paths.distinct().filterNot { "$" in it }
            // Gives one CiRun per command and one per action, and every run of a job shares the
            // same checks flag and path list. A job without recorded steps gives none.
            steps.commands.map { CiRun(r.workflow.file, job.line, r.workflow.name, job.name, it, null, checks, paths) } +
                steps.actions.map { CiRun(r.workflow.file, job.line, r.workflow.name, job.name, null, it, checks, paths) }
                } ?: listOf()
            }
        }
    }

    private fun runsOwn(r: CiRead): Boolean =
        r.workflow.triggers.any { Triggers.proposes(it) || it == "push" }

    fun read(): List<OverviewWorkflow> {
        val byPath = reads.associate { it.workflow.file to it.workflow.id }
        val byFile = reads.associate { FileNames.name(it.workflow.file) to it.workflow.id }
        val byName = reads.associate { it.workflow.name to it.workflow.id }

        // Tries the exact path first, then the bare file name, then the workflow name;
        // "./ci/build.yml" is first looked up as "ci/build.yml".
        fun readIdOf(written: String): String? =
            byPath[written.removePrefix("./")] ?: byFile[FileNames.name(written)] ?: byName[written]

        val tools = reads.filter { it.workflow.system in DeployFiles.SYSTEMS }.map { it.workflow }

        val called = reads.map { r ->
            val workflow = r.workflow
            workflow.copy(
                jobs = workflow.jobs.map { job ->
                    val steps = r.steps[job.id] ?: return@map job
                    // Jobs without steps, and jobs that already call a workflow, are kept as they
                    // are.
                    if (job.calls != null) return@map job
                    // The reusable workflow we run: named via `starts`, or rolled out via a deploy tool
                    val called = (steps.starts?.let { readIdOf(it) } ?: rolledOut(steps, tools))
                        .takeIf { it != r.workflow.id }
                    job.copy(calls = called)
                },
            )
        }
        val handed = handed(reads, called)

        val startedBy = HashMap<String, LinkedHashSet<String>>()
        // Each after name that resolves to a workflow makes it a starter of r; LinkedHashSet keeps
        // first-seen order and drops duplicates.
        reads.forEach { r ->
            r.after.forEach { name -> readIdOf(name)?.let { startedBy.getOrPut(r.workflow.id) { LinkedHashSet() }.add(it) } }
        }
        // A reusable workflow is started by whoever hands it a job.
        handed.forEach { w ->
            w.jobs.mapNotNull { it.calls }.map { calls -> calls.takeIf { it != w.id } }.forEach { calledId -> if (calledId != null) startedBy.getOrPut(calledId) { LinkedHashSet() }.add(w.id) }
        }
        val result = handed.map { w ->
            startedBy[w.id]?.let { w.copy(startedBy = it.toList()) } ?: w
        }
        return result.sortedWith(
            WorkflowReaderReadInlinedThenByClosure(WorkflowReaderReadInlinedCompareByClosure())
        )
    }

    /**
     * First looks for a helm tool file whose directory equals a chart the job uses. Otherwise, for
     * each platform the job does, it picks that platform's tool file lying in one of the job's
     * paths, or the platform's only tool file when there is exactly one. Returns null when nothing
     * matches.
     */
    private fun rolledOut(steps: JobSteps, tools: List<OverviewWorkflow>): String? {
        for (chart in steps.charts) {
            tools.firstOrNull { it.system == "helm" && it.file.substringBeforeLast('/', "") == chart }?.let { return it.id }
        }
        for (system in steps.does.keys.filter { it in DeployFiles.PLATFORMS }) {
            val described = tools.filter { it.system == system }
            val dirs = steps.paths.map { it.trim('/').removePrefix("./") }
            val workflow = described.firstOrNull { it.file.substringBeforeLast('/', "") in dirs }
                ?: described.singleOrNull()
            if (workflow != null) return workflow.id
        }
        return null
    }

    // A dispatched workflow is the next stage for whatever reach it. Its
    // environment declares none — the caller does, and the call carries it.
    private fun handed(all: List<CiRead>, called: List<OverviewWorkflow>): List<OverviewWorkflow> {
        val reads = all.associateBy { it.workflow.id }
        // given is keyed by calling workflow and job, taken by called workflow and job; both
        // collect environment names.
        val given = HashMap<Pair<String, String>, MutableSet<String>>()
        val taken = HashMap<Pair<String, String>, MutableSet<String>>()
        called.forEach { w ->
            w.jobs.forEach { job ->
                val target = job.calls?.let { reads[it] } ?: return@forEach
                val hands = reads.getValue(w.id).hands[job.id].orEmpty()
                // Each input the target takes for one of its jobs is looked up in what the calling
                // job hands. For example, if the caller hands input "env" as ["prod"] and the
                // target's job deploy takes "env", then deploy gets "prod".
                target.takes.forEach { (id, input) ->
                    val names = hands[input].orEmpty()
                    if (names.isNotEmpty()) {
                        taken.getOrPut(target.workflow.id to id) { mutableSetOf() }.addAll(names)
                        given.getOrPut(w.id to job.id) { mutableSetOf() }.addAll(names)
                    }
                }
            }
        }
        // When no names are passed anywhere, the workflows are returned unchanged.
        if (taken.isEmpty()) return called
        return called.map { w ->
            val jobs = w.jobs.map { job ->
                val names = (taken[w.id to job.id].orEmpty() + given[w.id to job.id].orEmpty())
                // Passed names come first, followed by the job's own environment and environments.
                if (names.isEmpty()) job else with(Stages) { job.deployingTo(names.toList() + listOfNotNull(job.environment) + job.environments) }
            }
            // The stage is recomputed only for workflows whose jobs changed.
            if (jobs == w.jobs) w else w.copy(jobs = jobs, stage = Stages.of(w.name, w.triggers, jobs, reads.getValue(w.id).deploys))
        }
    }
}
