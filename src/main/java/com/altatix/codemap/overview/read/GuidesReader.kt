/*
 * Turns a model's JSON Lines reply about a repository's guides into contributor rules and first
 * steps. The model is sent `instructions` together with the guide sources, plus, from `items`, any
 * build-file commands already found, so that it does not repeat them as steps. `parse` then reads
 * the reply back: rules go through the shared `check.kept` filter, and contribute steps are
 * checked here one by one against the lines they cite.
 */
package com.altatix.codemap.overview.read

import com.altatix.ai.ModelJson
import com.altatix.client.response.OverviewStep
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OverviewFacts
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin

import tools.jackson.databind.JsonNode

/**
 * Reads a repository's guides for the rules a contributor must keep and the
 * steps the guides give for starting.
 */
class GuidesReader : OverviewReader {
    override val part: String = "guides"
    override val heading: String = "The guides"
    override val writes: List<Line> =
        listOf(
            Line("rules", Origin.READ, part),
            Line("contribute", Origin.READ, part),
        )
    override val instructions: String =
        "You read a repository's guides (README, AGENTS.md, CONTRIBUTING.md, coding rules, Makefile) to give a new engineer\n" +
            "the rules and what the guides say about starting. The lines to write:" +
            "\n{\"in\":\"rules\",\"stance\":\"…\",\"topic\":\"…\",\"text\":\"…\",\"evidence\":[\"F2:8\"]}" +
            "\n{\"in\":\"contribute\",\"text\":\"…\",\"command\":\"<the exact command, only when the cited lines give one>\",\"evidence\":[\"F1:20-24\"]}" +
            "\n- rules: up to ${Grounding.MAX_RULES} conventions a contributor must keep, the ones a change most often breaks first, each one rule" +
            "\n  stated as an instruction. Give each also \"stance\": never, must, avoid or prefer, as strict as its lines say it, and " +
            "\"topic\": what it is" +
            "\n  about in 1 or 2 words (Architecture, Testing, Web UI, Git), the same word for rules about the same thing." +
            "\n- contribute: steps the guides give that a newcomer needs and the commands already found do not cover: access to" +
            "\n  ask for, accounts, where to make a first change, how to open a pull request. In order. " +
            "Every step cites its lines.\n" +
            Grounding.RULES

    override fun sources(found: OverviewSources.Found) = found.guides

    override fun catalog(found: OverviewSources.Found): List<String> = found.catalogOf(part)

    /**
     * Draws every command from the STEPS facts and skips steps without one; with two commands this
     * yields one heading line plus two "- " lines.
     */
    override fun items(facts: Facts): List<String> {
        val commands = facts.find(OverviewFacts.STEPS)
            .orEmpty()
            .mapNotNull { it.command }
        // With no commands, no lines at all are added, so the heading never appears on its own.
        if (commands.isEmpty()) return emptyList()
        return listOf("Commands already found in the build files (do not write these as steps):") +
            commands.map { "- $it" }
    }

    override fun parse(
        reply: JsonNode,
        check: ReplyCheck,
    ): OverviewExplainer.Explanation {
        // At most `MAX_RULES` (12) entries are kept. The first of each kept pair becomes a rule,
        // and the whole pairs go to `Beside.rules` for `ruleWords`.
        val kept = check.kept(reply, "rules", Grounding.MAX_RULES)
        return OverviewExplainer.Explanation(
            rules = kept.map { it.first },
            ruleWords = Beside.rules(kept, check),
            contribute = contribute(reply, check),
        )
    }

    /**
     * Steps are filtered before `take(MAX_STEPS)`, so up to 8 steps that pass are kept in reply
     * order, even when earlier ones were rejected.
     */
    private fun contribute(
        reply: JsonNode,
        check: ReplyCheck,
    ): List<OverviewStep> =
        ModelJson.array(reply, "contribute")
            .mapNotNull { node ->
                val said = check.statement(node) ?: return@mapNotNull null
                // A step whose text is longer than `WHAT_GUARD` (300) characters is dropped whole
                // rather than cut.
                if (said.text.length > Grounding.WHAT_GUARD) return@mapNotNull null
                // A step without evidence the check accepts is dropped. `cited` is the text of the
                // cited lines; it is used to vet the command and is stored as the step's proof.
                val at = check.evidence(node.get("evidence")) ?: return@mapNotNull null
                val cited = check.cited(at)
                // A command is kept only when the cited lines hold it, or at least its first two words.
                val command =
                    ModelJson.string(node, "command")
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.takeIf { cited.contains(it) || it.split(' ').take(2).all { word -> cited.contains(word) } }
                OverviewStep(text = said.text, command = command, evidence = at, proof = cited)
            }
            .take(Grounding.MAX_STEPS)
}
