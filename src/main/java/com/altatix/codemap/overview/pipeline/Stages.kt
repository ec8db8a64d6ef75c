package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewJob
import com.altatix.codemap.overview.parse.EnvironmentNames

/**
 * Stage of the lifecycle a workflow represents: where, in the journey from a
 * proposal to shipped software, it does its work.
 */
object Stages {

    /** Stages in the order a lifecycle runs them. */
    val ORDER = listOf("checks", "deploy", "release", "other")

    /** Ids of the work that marks a job as checking the code. */
    private val CHECKING = setOf("tests", "lint")

    /** The stage a workflow represents, from its name, triggers and jobs. */
    fun of(name: String, triggers: List<String>, jobs: List<OverviewJob>, deploys: Boolean): String {
        val named = name.lowercase()
        val proposes = triggers.any { Triggers.proposes(it) }
        val ships = triggers.any { Triggers.ships(it) }

        // Order decides ties: a tag or release trigger wins over deploy jobs, and a workflow run
        // only on proposals stays "checks" even when its jobs name environments.
        return when {
            "release" in named || triggers.any { it.startsWith(Triggers.TAG) || it == Triggers.RELEASE } -> "release"

            proposes && !ships -> "checks"

            // Any single sign counts: the caller's flag, an environment on any job, or "deploy" in
            // the name.
            deploys || jobs.any { it.environment != null || it.environments.isNotEmpty() } || "deploy" in named ->
                "deploy"

            // Padding the name with a space matches "ci" only at its start or after a space, so
            // "ci build" counts and "decide" does not.
            proposes || "test" in named || " ci" in " $named" || "check" in named -> "checks"

            // A job running a tagged "tests" or "lint" step marks the workflow "checks" only when
            // nothing above matched.
            jobs.any { it.steps.any { claim -> claim.id in CHECKING } } -> "checks"

            else -> "other"
        }
    }

    /**
     * Gives each job in [deploying] that names no environment the single one its
     * name or id points to, or else the one the workflow's [names] or [branches]
     * point to.
     */
    fun placed(
        jobs: List<OverviewJob>,
        deploying: Set<String>,
        stage: String,
        names: List<String>,
        branches: List<String>,
    ): List<OverviewJob> {
        // Checking workflows never get an environment filled in.
        if (stage == "checks") {
            return jobs
        }

        // Names count only when they point to exactly one distinct environment; otherwise branches
        // are tried, and neither leaves this null.
        val shared = names.flatMap { EnvironmentNames.named(it) }.distinct().singleOrNull()
            ?: branches.flatMap { EnvironmentNames.named(it) }.distinct().singleOrNull()

        return jobs.map { job ->
            when {
                // Jobs that already name an environment, or are not in deploying, keep what they
                // have.
                job.environment != null || job.environments.isNotEmpty() || job.id !in deploying ->
                    job

                else -> {
                    // The job's own name or id wins over what the workflow shares.
                    val named = listOf(job.name, job.id).flatMap { EnvironmentNames.named(it) }.distinct().singleOrNull()
                        ?: shared
                    if (named == null) job else job.copy(environment = named)
                }
            }
        }
    }

    /**
     * Copies the job with the places it deploys to: a single one as its
     * [environment][OverviewJob.environment], several as its
     * [environments][OverviewJob.environments].
     */
    fun OverviewJob.deployingTo(environments: List<String>): OverviewJob {
        // One name sets environment with an empty list, several fill the list with environment
        // null, none clears both.
        val named = environments.distinct()
        return copy(
            environment = named.singleOrNull(),
            environments = if (named.size > 1) named else emptyList(),
        )
    }
}
