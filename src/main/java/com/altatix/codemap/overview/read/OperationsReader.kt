/*
 * Turns the operations facts into plain-text lines for the model's prompt, then reads the model's
 * JSON reply back into an explanation. The facts are pipeline workflows, Dockerfile containers,
 * environments and unexplained required settings. items builds those prompt lines from Facts, and
 * instructions shows the reply shape that parse expects. parse keeps the delivery statements. It
 * also keeps only those environment and config entries whose names appear among the facts,
 * whenever such facts exist.
 */
package com.altatix.codemap.overview.read

import com.altatix.ai.ModelJson
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OverviewFacts
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import com.altatix.codemap.overview.parse.EnvironmentNames
import tools.jackson.databind.JsonNode

/**
 * Workflows, infrastructure and config files.
 * The model words the pipeline, environments and settings that code read from the files; names it writes are checked against those facts.
 */
internal class OperationsReader : OverviewReader {
    override val part = "operations"
    override val heading = "Workflows, infrastructure and config files"
    override val showsStack = true
    /**
     * Each Line tags one reply section, as worded text, with this reader's part.
     */
    override val writes = listOf(
        Line("delivery", Origin.WORDED, part),
        Line("environments.meaning", Origin.WORDED, part),
        Line("config", Origin.WORDED, part),
    )

    /**
     * The example lines carry the fields parse reads: "in" picks the section, "name" or "key"
     * names the item, and "text" holds the statement.
     */
    override val instructions =
        """
        You explain to a new engineer how a codebase ships and runs: you are shown its apps, its CI workflows, Dockerfiles,
        compose files, Helm values, Terraform roots and config files. The pipeline, the containers, the environments and
        the settings below were read from those files by code: word them, add none. The lines to write:
        {"in":"delivery","text":"…","evidence":["F1:10-24"]}
        {"in":"environments","name":"<one of the environments listed>","text":"<where and how it runs, one sentence>","evidence":["F5:8-20"]}
        {"in":"config","key":"<one of the settings listed>","text":"<what it is for, one sentence>","evidence":["F7:12"]}
        - delivery: up to 6 sentences, in order, on how a change reaches users: the checks on a pull request, what is
          built (images, bundles, the mobile app), where it is pushed, how and when each environment is deployed, how a
          release is made. Name the workflows and tools as the files do.
        - environments: only the environments listed below, each with where it runs (cluster, region, hosting) and how it
          is reached. Add none.
        - config: only the settings listed below, each with what it is for. Add none; never write a secret's value.
        """.trimIndent() + "\n" + Grounding.RULES

    override fun sources(found: OverviewSources.Found) = found.operations
    override fun catalog(found: OverviewSources.Found) = found.operationsCatalog

    /**
     * Each section is added only when its facts are non-empty, so empty Facts give an empty list.
     */
    override fun items(facts: Facts): List<String> {
        val out = mutableListOf<String>()
        val workflows = facts.find(OverviewFacts.PIPELINE).orEmpty()
        if (workflows.isNotEmpty()) {
            // startedBy holds workflow files, so this map lets them be shown by workflow name.
            // Files with no matching workflow are dropped, and for a repeated file the last name
            // wins.
            val names = workflows.associate { it.file to it.name }
            out += "The pipeline, read from the workflow files (name | stage | starts on | jobs | deploys to | ships | started by):"
            for (w in workflows) {
                // A job with steps prints as "build (checkout, test)". Jobs are joined by "; ",
                // and "-" stands in when there are none.
                val jobs = w.jobs.joinToString("; ") { j ->
                    j.name + (j.steps.takeIf { it.isNotEmpty() }?.joinToString(", ", " (", ")") { it.name } ?: "")
                }.ifEmpty { "-" }
                // Targets merge each job's single environment with its list, deduplicated in
                // first-seen order.
                val placed = w.jobs.flatMap { listOfNotNull(it.environment) + it.environments }.distinct().joinToString(", ").ifEmpty { "-" }
                val on = w.triggers.joinToString(", ").ifEmpty { "-" }
                val shipped = w.apps.joinToString(", ").ifEmpty { "-" }
                val after = w.startedBy.mapNotNull { names[it] }.joinToString(", ").ifEmpty { "-" }
                out += "- ${w.name} | ${w.stage} | $on | $jobs | $placed | $shipped | $after"
            }
        }
        // Only apps that have a container are listed, each paired with that container.
        val containers = facts.find(OverviewFacts.BUILT)?.apps.orEmpty().mapNotNull { a -> a.container?.let { a to it } }
        if (containers.isNotEmpty()) {
            out += "How each app is packaged, read from its Dockerfile (app | file | base image | ports | start command):"
            for ((a, c) in containers) out += "- ${a.id} | ${c.file} | ${c.base ?: "-"} | ${c.ports.joinToString(", ").ifEmpty { "-" }} | ${c.start ?: "-"}"
        }
        val environments = facts.find(OverviewFacts.ENVIRONMENTS).orEmpty()
        if (environments.isNotEmpty()) out += "Environments found in the files: " + environments.joinToString(", ") { it.name }
        // Only required settings without a note are offered, matching the "do not explain"
        // heading.
        val settings = facts.find(OverviewFacts.CONFIG).orEmpty().filter { it.note == null && it.required }
        if (settings.isNotEmpty()) {
            out += "Settings the files read and do not explain (key | where):"
            for (c in settings) out += "- ${c.name} | ${c.file}:${c.line}"
        }
        return out
    }

    override fun parse(reply: JsonNode, check: ReplyCheck): OverviewExplainer.Explanation {
        // When a fact kind is absent the set is null and no filtering happens. A present but empty
        // set instead rejects every entry.
        val envFacts = check.facts.find(OverviewFacts.ENVIRONMENTS)?.map { it.name }?.toSet()
        val cfgFacts = check.facts.find(OverviewFacts.CONFIG)?.map { it.name }?.toSet()
        return OverviewExplainer.Explanation(
            delivery = check.statements(reply, "delivery", Grounding.MAX_DELIVERY),
            environments = ModelJson.array(reply, "environments").mapNotNull { n ->
                val name = check.line(n, "name", Grounding.TERM_GUARD) ?: return@mapNotNull null
                // Unmapped names fall back to lowercase, so "Staging" compares as "staging"
                // against the fact names.
                val term = EnvironmentNames.of(name) ?: name.lowercase()
                if (envFacts != null && term !in envFacts) return@mapNotNull null
                // Entries without a usable statement are dropped, and distinctBy keeps the first
                // entry per term.
                check.statement(n)?.let { OverviewExplainer.Term(term, it) }
            }.distinctBy { it.term },
            settings = ModelJson.array(reply, "config").mapNotNull { n ->
                val key = ModelJson.string(n, "key")?.trim() ?: return@mapNotNull null
                // Keys are trimmed but compared case-sensitively, unlike environment names.
                if (cfgFacts != null && key !in cfgFacts) return@mapNotNull null
                // Config entries without a usable statement are dropped, and distinctBy keeps only
                // the first entry for each key.
                check.statement(n)?.let { OverviewExplainer.Term(key, it) }
            }.distinctBy { it.term },
        )
    }
}
