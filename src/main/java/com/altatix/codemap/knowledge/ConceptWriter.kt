/*
 * Turns a code map into newcomer knowledge entries by asking a model and keeping only the answers
 * that can be checked against the map. `candidates` counts, for each linked type, how many
 * distinct non-test files name it, then resolves the top ones through a per-file outline. `write`
 * fences the `input` text into a chat request, streams the reply and hands the parsed JSON to
 * `parse`. `parse` builds concepts, rules and gotchas, and shares one `SummaryChecker` built from
 * the map's functions and the same candidates. An entry survives only if it has a usable title and
 * at least one statement the checker accepts.
 */
package com.altatix.codemap.knowledge

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TypeLink
import com.altatix.codemap.CodeMap
import com.altatix.codemap.StoredInsight
import com.altatix.codemap.insight.Citable
import com.altatix.codemap.insight.CitableSymbol
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.insight.SummaryChecker
import com.altatix.codemap.insight.SummaryWriter
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import tools.jackson.databind.JsonNode
import java.time.LocalDate

/**
 * Asks a model for the concepts, rules and gotchas a newcomer to a codebase should know, and keeps only the
 * entries whose statements check out against the map.
 */
class ConceptWriter(
    private val models: AiModels,
    /** Reads a file's text by its path. */
    private val read: suspend (String) -> String,
) {

    /** Ranks linked types by how many other non-test files name them and resolves each to its declaration. */
    suspend fun candidates(
        map: CodeMap,
        links: List<TypeLink>,
        outline: suspend (String) -> List<SymbolResponse>,
    ): List<Candidate> {
        // Pairs each resolved link with its source file, skipping self-links and sources whose
        // category is "test", then counts distinct source files per target id; links A→T, A→T, B→T
        // and T→T give T a count of 2. A source missing from the map has a null category, so it
        // still counts.
        val usage =
            links
                .mapNotNull { link ->
                    val to = link.toId ?: return@mapNotNull null
                    val from = link.from
                    val countable = from != link.to && map.files[from]?.category != "test"
                    if (countable) to to from else null
                }.groupBy({ it.first }, { it.second })
                .mapValues { entry -> entry.value.distinct().size }

        // The sort is stable, so ids with equal counts keep the order in which groupBy first met
        // them.
        val ranked = usage.entries.sortedByDescending { entry -> entry.value }
        // Caches each file's outline, so a file declaring several ranked types is outlined once.
        val symbols = HashMap<String, Map<String, SymbolResponse>>()
        val out = ArrayList<Candidate>()
        for ((id, users) in ranked) {
            // The cap is checked before adding, and skipped ids do not count toward it, so up to
            // MAX_CANDIDATES resolved types come back.
            if (out.size >= MAX_CANDIDATES) break

            // `first` cannot fail here, because every id in `ranked` came from a link with that
            // `toId`. Targets in files not categorized "code", including files absent from the
            // map, are skipped.
            val file = links.first { link -> link.toId == id }.to
            if (map.files[file]?.category != "code") continue

            val declared = symbols.getOrPut(file) { outline(file).associateBy { symbol -> symbol.id } }
            // Ids the outline does not declare are dropped rather than reported.
            val symbol = declared[id] ?: continue
            out.add(Candidate(symbol, users))
        }
        return out
    }

    suspend fun write(
        map: CodeMap,
        candidates: List<Candidate>,
        parts: List<Part>,
        insights: Map<String, StoredInsight>,
        footprints: Footprints,
        left: Int,
    ): List<KnowledgeEntry> {
        // The policy text follows the system prompt, and the whole codebase description goes
        // inside a fence labelled "codebase-facts", so the model reads it as data.
        val request =
            ChatRequest
                .builder()
                .messages(
                    SystemMessage.from("$SYSTEM\n${UntrustedData.POLICY}"),
                    UserMessage.from(
                        "Read the codebase below.\n\n" +
                            UntrustedData.fence(
                                "The codebase ${map.moduleLabel("")}.\n\n" + input(map, candidates, parts, insights, left),
                                "codebase-facts",
                            ),
                    ),
                )
                .build()

        // The progress lambda is empty, so only the finished response is used.
        val response = models.stream(PURPOSE, request) {}
        // A null message text becomes "", and unreadable JSON yields no entries at all. The
        // configured model name is stamped on every entry `parse` builds.
        return parse(ModelJson.read(response.aiMessage().text() ?: "") ?: return emptyList(), map, candidates, footprints, models.settings.model)
    }

    /** Describes the codebase for the model: its README, its parts and the ranked candidate types. */
    suspend fun input(
        map: CodeMap,
        candidates: List<Candidate>,
        parts: List<Part>,
        insights: Map<String, StoredInsight>,
        left: Int,
    ): String {
        val out = StringBuilder()

        // Only a top-level file (no '/') whose lowercased name starts with "readme" is used, and
        // only the first such key in the map's iteration order.
        val main = map.files.keys.firstOrNull { path -> !path.contains('/') && path.lowercase().startsWith("readme") }
        if (main != null) {
            out.appendLine("Its README ($main):")
            out.appendLine(SummaryWriter.readmeText(read(main))).appendLine()
        }

        out.appendLine("Its parts (path | files | lines | what is known of it):")
        for (part in parts) {
            // A part with an empty path is the root and is printed as "(root)". Its summary column
            // is added only when a summary exists.
            val name = part.path.ifEmpty { "(root)" }
            val known = part.summary?.let { " | $it" }.orEmpty()
            out.appendLine("- $name | ${part.files} | ${part.lines}$known")
        }

        out.appendLine()
        out.appendLine(
            "The types the most other files name (id | name | kind | where | named by how many files | what its file does), to cite by id or name:",
        )
        for (candidate in candidates) {
            val symbol = candidate.symbol
            // Empty parts are skipped before joining, so owner "Foo" and name "Bar" give
            // "Foo.Bar", while an empty owner gives just "Bar".
            val name = listOf(symbol.owner, symbol.name).filter { it.isNotEmpty() }.joinToString(".")
            out.append(
                "- ${symbol.id} | $name | ${symbol.kind} | ${symbol.file}:${symbol.startLine}-${symbol.endLine}" +
                    " | ${candidate.users}",
            )

            // The captured insight is looked up by the type's file, so types in the same file
            // share one summary.
            val captured = insights[symbol.file]
            if (captured != null) out.append(" | ${captured.summary}")
            out.appendLine()
        }
        // `left` is supplied by the caller; it tells the model how many less-named types were cut.
        if (left > 0) out.appendLine("($left types named by fewer files are not listed.)")
        return out.toString()
    }

    /** Turns the model's reply into entries; the `related` titles of concepts are resolved to concept ids. */
    fun parse(reply: JsonNode, map: CodeMap, candidates: List<Candidate>, footprints: Footprints, model: String): List<KnowledgeEntry> {
        // One checker is shared by concepts, rules and gotchas. `today` is the ISO form, such as
        // 2024-05-01, and is stored in each entry's `updated`.
        val checker = checker(map, candidates)
        val today = LocalDate.now().toString()

        val made =
            ModelJson
                .array(reply, "concepts")
                .mapNotNull { raw ->
                    val title = parseTitle(raw) ?: return@mapNotNull null
                    // A concept none of whose aliases is a declared type is dropped.
                    val aliases = footprints.declared(ModelJson.strings(raw, "aliases").map { it.removeSurrounding("`") }.distinct())
                    if (aliases.isEmpty()) return@mapNotNull null

                    // At most MAX_STATEMENTS statements are kept, and a concept with none left is
                    // dropped.
                    val statements = parseStatements(checker, raw)
                    if (statements.isEmpty()) return@mapNotNull null

                    KnowledgeEntry(
                        id = "concept-${Keys.kebab(title)}",
                        kind = "concept",
                        title = title,
                        aliases = aliases,
                        related = ModelJson.strings(raw, "related"),
                        anchors = Staleness.anchors(map, statements),
                        footprint = footprints.of(aliases),
                        statements = statements,
                        model = model,
                        updated = today,
                    )
                }.distinctBy { entry -> entry.id }
                .take(MAX_CONCEPTS)

        // Related titles are resolved case-insensitively, and only against concepts that survived
        // dedupe and the cap. Unknown titles and self-references vanish, and duplicates collapse.
        // For example, ["code map", "Nope"] on concept "Insight" becomes ["concept-code-map"] only
        // if a "Code Map" concept was kept.
        val byTitle = made.associateBy { entry -> entry.title.lowercase() }
        val concepts =
            made.map { concept ->
                concept.copy(
                    related = concept.related.mapNotNull { title -> byTitle[title.lowercase()]?.id }.filter { id -> id != concept.id }.distinct(),
                )
            }

        // Concepts come first, then rules, then gotchas. Ids carry their kind as a prefix, so a
        // rule and a gotcha with the same title do not collide.
        return concepts +
            parseOthers(reply, map, model, today, checker, field = "rules", kind = "rule", max = MAX_RULES) +
            parseOthers(reply, map, model, today, checker, field = "gotchas", kind = "gotcha", max = MAX_GOTCHAS)
    }

    private fun checker(map: CodeMap, candidates: List<Candidate>): SummaryChecker {
        // Collects, per file, the names a statement may use to refer to it: function owners,
        // function labels cut at '(' ("write(map)" gives "write"), and the names of candidate
        // types.
        val expectedOwners = HashMap<String, MutableSet<String>>()
        for (function in map.functions.values) {
            expectedOwners.getOrPut(function.file) { HashSet() }.addAll(listOf(function.owner, function.label.substringBefore('(')).filter { it.isNotEmpty() })
        }
        for (candidate in candidates) expectedOwners.getOrPut(candidate.symbol.file) { HashSet() }.add(candidate.symbol.name)

        // Every map file is citable by its line count, and its owners also include the file's base
        // name, so "a/ConceptWriter.kt" adds "ConceptWriter".
        val files =
            map.files.values.associate { file ->
                file.path to
                    Citable(
                        lines = file.lines,
                        byLine = null,
                        owners =
                            expectedOwners[file.path].orEmpty() +
                                file.path.substringAfterLast('/').substringBefore('.'),
                    )
            }

        // Functions are keyed by id. Candidates are keyed by id and also by bare name, so the
        // model may cite either form.
        val symbols = HashMap<String, CitableSymbol>()
        for (function in map.functions.values) {
            symbols[function.id] = CitableSymbol(function.label.substringBefore('('), function.file, function.startLine, function.endLine)
        }
        for (candidate in candidates) {
            val referenced = CitableSymbol(candidate.symbol.name, candidate.symbol.file, candidate.symbol.startLine, candidate.symbol.endLine)
            symbols[candidate.symbol.id] = referenced
            // `putIfAbsent` leaves an existing entry under the same key in place, such as a
            // function id equal to the name or an earlier candidate with that name.
            symbols.putIfAbsent(candidate.symbol.name, referenced)
        }
        return SummaryChecker(files, symbols, file = null)
    }

    private fun parseOthers(
        reply: JsonNode,
        map: CodeMap,
        model: String,
        today: String,
        checker: SummaryChecker,
        field: String,
        kind: String,
        max: Int,
    ): List<KnowledgeEntry> =
        ModelJson
            .array(reply, field)
            .mapNotNull { raw ->
                val title = parseTitle(raw) ?: return@mapNotNull null
                // Rules and gotchas are validated like concepts but carry no aliases, related ids
                // or footprint. They are deduplicated by id before the `max` cap.
                val statements = parseStatements(checker, raw)
                if (statements.isEmpty()) return@mapNotNull null

                KnowledgeEntry(
                    id = "$kind-${Keys.kebab(title)}",
                    kind = kind,
                    title = title,
                    anchors = Staleness.anchors(map, statements),
                    statements = statements,
                    model = model,
                    updated = today,
                )
            }.distinctBy { entry -> entry.id }
            .take(max)

    private fun parseStatements(
        checker: SummaryChecker,
        raw: JsonNode,
    ) = checker.statements(ModelJson.array(raw, "statements"), max = MAX_STATEMENTS)

    /**
     * Collapses every whitespace run to one space and trims, so "  Code\n map " becomes "Code
     * map". Empty titles and titles over TITLE_GUARD characters are rejected.
     */
    private fun parseTitle(raw: JsonNode): String? {
        return ModelJson
                .string(raw, "title")
                ?.replace(Regex("\\s+"), " ")
                ?.trim()
                ?.takeIf { title -> title.isNotEmpty() && title.length <= TITLE_GUARD }
    }

    /** A type the code actually uses, with the number of other files that name it. */
    data class Candidate(
        val symbol: SymbolResponse,
        val users: Int,
    )

    /** A part of the map as the writer is shown it. */
    data class Part(
        val path: String,
        val files: Int,
        val lines: Int,
        val summary: String?,
    )

    companion object {
        const val PURPOSE = "codemap-knowledge"

        const val MAX_CANDIDATES = 60

        /**
         * These caps match the counts the system prompt asks for (12 concepts, 6 rules, 5 gotchas,
         * up to 3 statements). The caps are applied after deduplication, so the limits hold even
         * if the model returns more.
         */
        private const val MAX_CONCEPTS = 12
        private const val MAX_RULES = 6
        private const val MAX_GOTCHAS = 5
        private const val MAX_STATEMENTS = 3

        /** Longest title accepted. */
        private const val TITLE_GUARD = 80

        const val INPUT_TOKENS = 9_000L
        const val OUTPUT_TOKENS = 3_500L

        /**
         * The JSON shape described here is exactly what `parse` reads: "concepts" with "aliases"
         * and "related", and "rules" and "gotchas" with "title" and "statements". Renaming a key
         * on either side silently drops those entries.
         */
        private const val SYSTEM =
            """You write the first thing a developer new to this codebase reads: its vocabulary, its rules and its traps, so they
can find their way in a few minutes. You are shown its README, its parts, and the types the most files name.
Answer with JSON only:
{"concepts":[{"title":"<the word as this team says it>","aliases":["<type names from the list it goes by>"],
  "statements":[{"text":"…","evidence":[{"symbol":"<id or name from the list>"} or {"file":"<path>"}]}],
  "related":["<title of another concept>"]}],
 "rules":[{"title":"<a few words>","statements":[…the same…]}],
 "gotchas":[{"title":"<a few words>","statements":[…the same…]}]}
- concepts: 5 to 12 ideas a newcomer must know to read this code: the domain's nouns and the codebase's own
  mechanisms, the most central first. Name each as the code does. Its aliases are type names from the list (the
  index finds every file that uses them). One to three statements each: what it is here and what it is for,
  concretely, naming the types and functions involved in backticks.
- rules: 0 to 6 things this code relies on that a change must keep true (an invariant, an order, a contract
  between parts), each stated with its consequence.
- gotchas: 0 to 5 things that surprise newcomers here: a name that means something else, a surprising place,
  a hidden coupling.
Every statement is one sentence with its evidence. A statement is shown only if its evidence is real and its
words name something there (a type, a function), so write each about something you can point at. Return fewer
rather than pad: an empty list is a right answer. Backticks for code names; no other markup."""
    }
}
