/*
 * Turns a model's reply about a product's own pages into its problem, audience and features. The
 * instructions ask for three kinds of line, and `parse` reads each back through `ReplyCheck`.
 * Problem statements are capped at `MAX_PROBLEM` and features at `MAX_FEATURES`; the audience is a
 * single object that may be absent.
 */
package com.altatix.codemap.overview.read

import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin

import tools.jackson.databind.JsonNode

/**
 * Reads what a product says about itself: the problem it solves, who it is for
 * and what people do with it.
 */
class ProductReader : OverviewReader {
    override val part: String = "product"
    override val heading: String = "What the product says about itself"
    override val writes: List<Line> =
        listOf(
            Line("problem", Origin.READ, part),
            Line("audience", Origin.READ, part),
            Line("useCases", Origin.READ, part),
        )
    /**
     * Marks audience as a write that takes exactly one line, unlike problem and features, which
     * are lists.
     */
    override val single: Set<String> = setOf("audience")

    override val instructions: String =
        "You read a product's own words (its README, its landing page, and its website when shown) to tell a new engineer, in two minutes, what it is" +
            "\nfor. The lines to write:" +
            "\n{\"in\":\"problem\",\"text\":\"…\",\"evidence\":[\"F1:3-5\"]}" +
            "\n{\"in\":\"audience\",\"text\":\"<who uses it, in a few words>\",\"evidence\":[\"F1:3\"]}" +
            "\n{\"in\":\"features\",\"who\":\"…\",\"title\":\"…\",\"text\":\"…\",\"evidence\":[\"F2:10\"]}" +
            "\n- problem: 1 to ${Grounding.MAX_PROBLEM} sentences on the business problem it solves and for whom, in the words of its domain, not its" +
            "\n  technology. What would its users miss if it disappeared?" +
            "\n- audience: who it is for, with the lines that say so; leave it out when none do." +
            "\n- features: up to ${Grounding.MAX_FEATURES} things people do with it, each one sentence starting with a verb, as its users would say it." +
            "\n  Give each also \"who\": the one who does it, in 1 to 3 words (Shopper, Admin, A nightly job), and \"title\": its" +
            "\n  name in 2 to 5 words starting with a verb (Checks out a cart)." +
            "\n" + Grounding.RULES

    override fun sources(found: OverviewSources.Found) = found.product

    override fun parse(
        reply: JsonNode,
        check: ReplyCheck,
    ): OverviewExplainer.Explanation {
        // Keeps at most `MAX_PROBLEM` (3) problem statements from the reply.
        val problem = check.statements(reply, "problem", Grounding.MAX_PROBLEM)
        val audience = audience(reply, check)
        // The first of each kept feature pair becomes a feature, and the whole pairs go to
        // `Beside.useCases` for `useCaseWords`.
        val kept = check.kept(reply, "features", Grounding.MAX_FEATURES)
        return OverviewExplainer.Explanation(
            problem = problem,
            audience = audience,
            features = kept.map { it.first },
            useCaseWords = Beside.useCases(kept, check),
        )
    }

    /**
     * Reads `audience` as one object, not an array. A missing or non-object field, a statement the
     * check rejects, or text over 300 characters all give null, which leaves the audience out.
     */
    private fun audience(
        reply: JsonNode,
        check: ReplyCheck,
    ): String? =
        reply.get("audience")
            ?.takeIf { it.isObject }
            ?.let { check.statement(it) }
            ?.text
            ?.takeIf { it.length <= Grounding.WHAT_GUARD }
}
