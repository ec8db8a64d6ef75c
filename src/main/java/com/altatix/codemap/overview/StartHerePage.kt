package com.altatix.codemap.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.KnowledgeStatement
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewEntryGroup
import com.altatix.client.response.OverviewRule
import com.altatix.client.response.OverviewStep
import com.altatix.client.response.OverviewTag
import com.altatix.client.response.OverviewTerm
import com.altatix.client.response.OverviewUseCase
import com.altatix.codemap.SummaryStatement

/**
 * Shapes the sections of the "Start here" page from two kinds of words:
 * `found` is what the scanners read from the code, `said` is what was
 * explained about it. Explained words are matched by key and only fill in
 * the fields they were matched to.
 */
object StartHerePage {
    fun statement(s: SummaryStatement): KnowledgeStatement =
        KnowledgeStatement(
            text = s.text,
            evidence = s.evidence.map { KnowledgeEvidence(it.file, it.startLine, it.endLine, it.name) },
        )

    /** Use cases take their who and title from the words matched by text. */
    fun useCases(
        said: List<SummaryStatement>,
        words: List<OverviewExplainer.UseCaseWords>,
    ): List<OverviewUseCase> {
        val who = words.associateBy { it.text }
        return said.map { s ->
            OverviewUseCase(statement(s), who[s.text]?.who, who[s.text]?.title)
        }
    }

    /**
     * Rules take their stance and topic from the words matched by text;
     * the scope comes from the file of the rule's first evidence.
     */
    fun rules(
        said: List<SummaryStatement>,
        words: List<OverviewExplainer.RuleWords>,
        lines: (String) -> List<String>,
    ): List<OverviewRule> {
        val earned = words.associateBy { it.text }
        // A rule with no evidence gets an empty scope.
        return said.map { s ->
            OverviewRule(
                statement = statement(s),
                stance = earned[s.text]?.stance,
                topic = earned[s.text]?.topic,
                scope = s.evidence.firstOrNull()?.let { RuleScope.of(it.file, lines) } ?: emptyList(),
            )
        }
    }

    /** Adds each app's icon, cover image and explained role, purpose and evidence. */
    fun apps(
        found: List<OverviewApp>,
        images: Map<String, Pair<String?, String?>>,
        said: List<OverviewExplainer.AppWords>,
    ): List<OverviewApp> {
        // On a repeated id, associateBy keeps the last entry, so later explained words replace
        // earlier ones; the other lookups by key here behave the same way.
        val earned = said.associateBy { it.id }
        return found.map { a ->
            val (icon, cover) = images[a.id] ?: (null to null)
            val words = earned[a.id]
            // An empty role or what is stored as null, the same as having no words.
            a.copy(
                icon = icon,
                coverImage = cover,
                role = words?.role?.takeIf { it.isNotEmpty() },
                what = words?.what?.takeIf { it.isNotEmpty() },
                saidBy = words?.evidence?.firstOrNull()
                    ?.let { KnowledgeEvidence(it.file, it.startLine, it.endLine, it.name) },
            )
        }
    }

    /**
     * Appends the `said` steps that have evidence and don't repeat a
     * command already among the found steps.
     */
    fun contribute(found: List<OverviewStep>, said: List<OverviewStep>): List<OverviewStep> {
        val known = found.mapNotNull { it.command }.toSet()
        // Found steps are kept as they are. A said step without a command is kept whenever it has
        // evidence, since there is nothing to compare it with.
        return found + said.filter { it.evidence != null && (it.command == null || it.command !in known) }
    }

    /**
     * A required or example setting with a note or a known purpose gets its
     * own sentence. The rest are summarised per file, split by whether they
     * must be filled in or have a default.
     */
    fun config(
        found: List<ConfigSetting>,
        said: List<OverviewExplainer.Term>,
    ): List<KnowledgeStatement> {
        val earned = said.associateBy { it.term }
        // A setting needs both: it is required or an example, and it has a note or a matching
        // term. Every other setting falls through to the per-file summary.
        val shown = found.filter { (it.required || it.example) && (it.note != null || it.name in earned) }
        val noted = shown.mapNotNull { s ->
            val words = earned[s.name]
            val said = words?.meaning?.takeIf { s.note == null }
            // The note wins over the explained meaning, and the explained evidence is only
            // attached when the meaning is the one used. A setting with neither is left out of the
            // sentences.
            val meaning = s.note ?: said?.text ?: return@mapNotNull null
            KnowledgeStatement(
                text = "`${s.name}`: $meaning",
                evidence = listOf(KnowledgeEvidence(s.file, s.line, s.line, s.name)) +
                    (said?.evidence ?: emptyList()).map {
                        KnowledgeEvidence(it.file, it.startLine, it.endLine, it.name)
                    },
            )
        }
        // The settings without a sentence of their own, one line per file
        // and per whether they must be filled in.
        val bare = (found - shown.toSet())
            .groupBy { it.file to (it.required || it.example) }
            .map { (key, settings) ->
                val (file, needed) = key
                // For example, 1 setting reads "names 1 setting to fill in" and 3 read "names 3
                // settings to fill in".
                val counted =
                    if (needed) "names ${settings.size} setting${if (settings.size == 1) "" else "s"} to fill in"
                    else "reads ${settings.size} more with a default"
                // groupBy never makes an empty group, so first() has a setting to point at. That
                // is the first one of the group in the order of found.
                KnowledgeStatement(
                    text = "`$file` $counted: ${configNamed(settings)}.",
                    evidence = listOf(KnowledgeEvidence(file, settings.first().line, settings.first().line)),
                )
            }
        // Single sentences come first. The summaries follow in the order each file and need
        // pairing first appears.
        return noted + bare
    }

    /** How many setting names are listed before the rest are only counted. */
    private const val NAMED = 12

    private fun configNamed(settings: List<ConfigSetting>): String {
        val names = settings.take(NAMED).joinToString(", ") { "`${it.name}`" }
        // For example, 15 settings list 12 names followed by "and 3 more". With 12 or fewer, no
        // count is added.
        val more = settings.size - NAMED
        return if (more > 0) "$names and $more more" else names
    }

    /** Uses the explained meaning of each environment when there is one, else its own sentence. */
    fun environments(found: List<Environment>, said: List<OverviewExplainer.Term>): List<OverviewTerm> {
        val earned = said.associateBy { it.term }
        return found.map { e ->
            val meaning = earned[e.name]?.meaning
            // distinct keeps the first of any repeated evidence, so the explained evidence stays
            // ahead of the environment's own.
            OverviewTerm(
                term = e.name,
                meaning = KnowledgeStatement(
                    text = meaning?.text ?: e.sentence,
                    // The explained meaning's evidence first, the environment's own second.
                    evidence = ((meaning?.let { statement(it).evidence } ?: emptyList()) + e.evidence)
                        .distinct(),
                ),
            )
        }
    }

    /** Appends a tag naming the nested repositories, if there are any. */
    fun tags(found: List<OverviewTag>, left: List<String>): List<OverviewTag> =
        if (left.isEmpty()) found
        else found + OverviewTag(
            label = "Other repositories inside",
            detail = "${left.joinToString(", ")}: their own `.git`, so not read as part of this codebase",
        )

    /** Fills each group's name and description from `said` and its promises from `matches`. */
    fun entryGroups(
        found: List<OverviewEntryGroup>,
        said: List<OverviewExplainer.GroupWords>,
        matches: List<OverviewExplainer.Match>,
    ): List<OverviewEntryGroup> {
        val earned = said.associateBy { it.key }
        return found.map { group ->
            val words = earned[group.key]
            group.copy(
                name = words?.name?.takeIf { it.isNotEmpty() },
                what = words?.what?.takeIf { it.isNotEmpty() },
                // The promises of the matches that name this group.
                serves = matches.filter { group.key in it.groups }.map { it.promise },
            )
        }
    }
}
