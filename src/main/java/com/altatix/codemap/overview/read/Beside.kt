package com.altatix.codemap.overview.read

import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.overview.OverviewExplainer
import tools.jackson.databind.JsonNode

/**
 * The words a reply writes beside a kept statement, matched to it by its text: a rule's stance
 * and topic, a use case's who and title.
 */
internal object Beside {

    /** Each kept rule's stance (one of [OverviewExplainer.STANCES], else none) and topic. */
    fun rules(kept: List<Pair<SummaryStatement, JsonNode>>, check: ReplyCheck): List<OverviewExplainer.RuleWords> =
        kept.map { (statement, node) ->
            OverviewExplainer.RuleWords(
                text = statement.text,
                stance = check.line(node, "stance", Grounding.LABEL_GUARD)?.lowercase()
                    ?.takeIf { it in OverviewExplainer.STANCES },
                topic = check.line(node, "topic", Grounding.LABEL_GUARD),
            )
        }

    /** Each kept use case's who and title. */
    fun useCases(kept: List<Pair<SummaryStatement, JsonNode>>, check: ReplyCheck): List<OverviewExplainer.UseCaseWords> =
        kept.map { (statement, node) ->
            OverviewExplainer.UseCaseWords(
                text = statement.text,
                who = check.line(node, "who", Grounding.LABEL_GUARD),
                title = check.line(node, "title", Grounding.ROLE_GUARD),
            )
        }
}
