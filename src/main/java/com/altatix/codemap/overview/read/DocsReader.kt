/*
 * Reads a repository's documentation for its domain terms and workflows. Its prompt asks for JSON
 * lines in two kinds, `domain` and `workflows`, each citing evidence by short file name. The reply
 * goes back through `parse`, which keeps only the entries that `ReplyCheck` accepts and caps each
 * kind at the `Grounding` limits.
 */
package com.altatix.codemap.overview.read

import com.altatix.ai.ModelJson
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import tools.jackson.databind.JsonNode

/** Reads a repository's documentation for the words of its domain and the ways of working it describes. */
class DocsReader : OverviewReader {
    /**
     * The same key tags the written lines and selects the catalog entries.
     */
    override val part = "docs"
    override val heading = "The documentation"
    override val writes = listOf(
        Line("domain", Origin.READ, part),
        Line("workflows", Origin.READ, part),
    )
    /**
     * `trimIndent` runs before `Grounding.RULES` is appended, so the rules keep their own layout.
     */
    override val instructions = """
        You read a codebase's documentation to give a new engineer the words of its domain and the ways of working it
        describes. The lines to write:
        {"in":"domain","term":"<the word as the docs write it>","text":"<what it means here, one sentence>","evidence":["F2:14-16"]}
        {"in":"workflows","text":"…","evidence":["F1:30-41"]}
        - domain: up to ${Grounding.MAX_TERMS} words of the business that the docs give a meaning of their own, each with
          that meaning in one plain sentence. Leave out the words of the technology.
        - workflows: up to ${Grounding.MAX_FEATURES} processes the docs walk through, each one sentence: who starts it,
          what happens, what it ends with.
    """.trimIndent() + "\n" + Grounding.RULES

    override fun sources(found: OverviewSources.Found) = found.docs

    override fun catalog(found: OverviewSources.Found): List<String> = found.catalogOf(part)

    /**
     * Terms are deduplicated case-insensitively before `take`, so "Order" and "order" use one slot
     * and the first one wins.
     */
    override fun parse(reply: JsonNode, check: ReplyCheck): OverviewExplainer.Explanation =
        OverviewExplainer.Explanation(
            domain = ModelJson.array(reply, "domain").mapNotNull { n ->
                val term = check.line(n, "term", Grounding.TERM_GUARD) ?: return@mapNotNull null
                // A term whose statement fails the check is dropped entirely.
                check.statement(n)?.let { OverviewExplainer.Term(term, it) }
            }.distinctBy { it.term.lowercase() }.take(Grounding.MAX_TERMS),
            workflows = check.statements(reply, "workflows", Grounding.MAX_FEATURES),
        )
}
