package com.altatix.codemap.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.parse.EnvironmentNames

/**
 * Works out which environments the project has, and what configures each one.
 *
 * Sources used to decide whether something is an environment.
 *  - A pipeline that deploys to it. A deploy-stage workflow whose jobs name no environment counts by its own name.
 *  - Infrastructure tooling scoped to it. A directory with a known environment name below one of the infrastructure
 *      directories.
 *  - A per-environment config file, such as `.env.production` or `application-staging.yml`.
 */
class Environments(
    private val folder: OpenFolder,
    private val pipeline: List<OverviewWorkflow>,
) {
    /**
     * Lists environments in ORDER; names outside ORDER follow in the order they were first met,
     * since the map keeps insertion order and sortedBy is stable.
     */
    fun find(): List<Environment> {
        val found = linkedMapOf<String, Found>()

        // Entry for an environment, created on first use.
        fun select(name: String): Found = found.getOrPut(name) { Found() }

        for (wf in pipeline) {
            // For example, a workflow named Deploy with triggers push and tag gives "`Deploy`
            // (push, tag)".
            val attr = "`${wf.name}`" + if (wf.triggers.isNotEmpty()) " (${wf.triggers.joinToString(", ")})" else ""
            for (job in wf.jobs) {
                for (written in listOfNotNull(job.environment) + job.environments) {
                    // A written name EnvironmentNames does not recognise is still kept,
                    // lowercased, so no job's environment is dropped.
                    val name = EnvironmentNames.of(written) ?: written.lowercase()
                    select(name).deployedBy += attr
                    select(name).evidence += KnowledgeEvidence(wf.file, job.line, job.line, written)
                }
            }
            // The workflow name is a fallback only when no job names an environment.
            if (wf.stage == "deploy" && wf.jobs.none { it.environment != null || it.environments.isNotEmpty() }) {
                EnvironmentNames.named(wf.name).singleOrNull()?.let { name ->
                    select(name).deployedBy += attr
                    select(name).evidence += KnowledgeEvidence(wf.file, 1, 1, wf.name)
                }
            }
        }

        for (path in folder.files) {
            val segments = path.split('/')
            if (segments.any { it in SKIPPED }) continue
            val directories = segments.dropLast(1)
            // Infrastructure scoping: an environment name that sits under an
            // infrastructure directory names a configuration tree.
            val named =
                directories.withIndex().firstNotNullOfOrNull { (index, dir) ->
                    EnvironmentNames.of(dir)?.let { index to it }
                }
            // The environment directory must have an infrastructure directory above it. For
            // example, infra/prod/main.tf gives index 1 and tree infra/prod. Only the first
            // environment-named directory is tried.
            if (named != null && named.first > 0 && directories.take(named.first).any { it.lowercase() in INFRA_DIRS }) {
                val (index, name) = named
                val dir = directories.take(index + 1).joinToString("/")
                // A tree gets one evidence entry, however many of its files are seen.
                if (select(name).configuredIn.add(dir)) {
                    select(name).evidence += KnowledgeEvidence(path, 1, 1, dir)
                }
                // A file inside a scoped tree is never also read as a per-environment config file.
                continue
            }
            val base = segments.last()
            val stem = base.substringBeforeLast('.')
            // Helm-style values files count only under an infrastructure directory. Env and
            // application files count anywhere.
            val env =
                (stem.startsWith("values") && directories.any { it.lowercase() in INFRA_DIRS }) ||
                    base.startsWith(".env.") ||
                    stem.startsWith("application-")
            if (!env || base in EXAMPLES) continue
            val name =
                EnvironmentNames.named(
                    when {
                        base.startsWith(".env.") -> base.removePrefix(".env.")
                        else -> stem.substringAfter('-', stem.substringAfter('.', ""))
                    },
                ).singleOrNull() ?: continue
            if (select(name).configuredIn.add(path)) {
                select(name).evidence += KnowledgeEvidence(path, 1, 1, base)
            }
        }

        // configuredIn and evidence are capped below. deployedBy is listed in full.
        return found.entries
            .sortedBy { ORDER.indexOf(it.key).let { idx -> if (idx < 0) ORDER.size else idx } }
            .map { (name, found) ->
                Environment(
                    name = name,
                    deployedBy = found.deployedBy.toList(),
                    configuredIn = found.configuredIn.take(CONFIG_SHOWN),
                    evidence = found.evidence.take(EVIDENCE_SHOWN),
                )
            }
    }

    /**
     * Linked sets keep first-seen order and drop repeats, so the caps keep the earliest entries.
     */
    private class Found {
        val deployedBy = linkedSetOf<String>()
        val configuredIn = linkedSetOf<String>()
        val evidence = linkedSetOf<KnowledgeEvidence>()
    }

    companion object {
        /** Directory names read as infrastructure rather than application source. */
        private val INFRA_DIRS =
            setOf(
                "terraform",
                "infra",
                "infrastructure",
                "helm",
                "charts",
                "k8s",
                "kubernetes",
                "deploy",
                "deployment",
                "deployments",
                "environments",
                "envs",
                "overlays",
                "live",
                "ops",
                "argocd",
                "kustomize",
            )

        /** Directories never walked, vendored or generated. */
        private val SKIPPED =
            setOf(
                "node_modules",
                "build",
                "dist",
                "out",
                "target",
                ".git",
                ".gradle",
                "vendor",
                "Pods",
                ".venv",
                "venv",
                ".terraform",
            )

        /** Order environments are listed in; names not in it go last. */
        internal val ORDER = listOf("dev", "qa", "uat", "sandbox", "preview", "staging", "canary", "prod")

        /** Env files never taken as a per-environment config. */
        private val EXAMPLES = setOf(".env.example", ".env.sample", ".env.template", ".env.dist", ".env.local", ".env.test")

        private const val CONFIG_SHOWN = 4
        private const val EVIDENCE_SHOWN = 6
    }
}
