/*
 * Plugs repository-wide checks into the probe system. A catalog entry of the "repository" kind
 * names a check and a looksFor text. Kind.read turns that entry into a RepositoryProbe, which runs
 * the named check on the project files whenever it is asked to find evidence.
 */
package com.altatix.codemap.health.probe.repository

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec

/** The repository as a whole: its probes are the [RepositoryChecks], each named by `check:`. */
object RepositoryPack : LanguagePack {
    override val ecosystem: Ecosystem = Ecosystem.REPOSITORY
    override val probes: List<ProbeKind> = listOf(RepositoryProbe.Kind)
}

/** One of the [RepositoryChecks], as a catalog names it. */
internal class RepositoryProbe(
    private val check: (ProjectFiles) -> HealthEvidence?,
    override val looksFor: String,
) : Probe {
    /**
     * Whatever the check returns is the probe's finding.
     */
    override fun find(at: ProjectFiles): HealthEvidence? = check(at)

    object Kind : ProbeKind {
        override val id = "repository"

        // A catalog can use only these names; a name that is not here fails when the catalog is
        // read, not when the probe runs.
        private val CHECKS: Map<String, (ProjectFiles) -> HealthEvidence?> = mapOf(
            "ci-on-pull-requests" to RepositoryChecks::ciOnPullRequests,
            "agent-rules" to RepositoryChecks::agentRules,
            "rules-cover-apps" to RepositoryChecks::rulesCoverApps,
            "rules-name-verify" to RepositoryChecks::rulesNameVerify,
            "codeowners-cover-apps" to RepositoryChecks::codeownersCoverApps,
            "merges-through-pull-requests" to RepositoryChecks::mergesThroughPullRequests,
        )

        override fun read(spec: ProbeSpec): Probe {
            val name = spec.required("check")
            // The error carries spec.where, so the catalog entry at fault can be found.
            val check = CHECKS[name] ?: throw IllegalArgumentException("${spec.where}: no repository check `$name`")
            return RepositoryProbe(check, spec.required("looksFor"))
        }
    }
}
