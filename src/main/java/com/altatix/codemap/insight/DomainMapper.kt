/*
 * Turns a code map into business domains by way of a language model. `candidates` walks call edges
 * from the map's entry functions into short chains of function nodes, keyed F1, F2 and so on.
 * `map` renders those chains with `input`, fences them as untrusted data and sends them under the
 * system prompt. `parse` reads the reply back against that same candidate list, so keys and step
 * ordinals must match the text the model was shown.
 */
package com.altatix.codemap.insight

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.MapDomain
import com.altatix.client.response.MapFlow
import com.altatix.client.response.MapFlowStep
import com.altatix.client.response.MapRule
import com.altatix.codemap.CodeMap
import com.altatix.codemap.StoredInsight
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Reads the map and tells its business story — the domains, what each does, its entities and
 * rules, and the flows that cross it.
 *
 * Candidate flows are walked out of the call graph from the map's entry functions, following
 * calls a few hops deep and skipping plumbing layers. The model then groups and names those
 * candidates; steps it names that are not among the candidates are dropped.
 */
class DomainMapper(private val models: AiModels, private val workspace: WorkspaceManager) {
    /**
     * `key` is "F" plus the entry's 1-based position after the code-file filter and the cap of 14.
     * Keys are assigned before candidates with no steps are removed, so the keys that remain can
     * have gaps, such as F1 and F3.
     */
    data class Candidate(val key: String, val entry: FlowEntry, val steps: List<FlowNode>, val files: Set<String>)

    /**
     * Walk the call graph from the entries: up to 14 entry points in code files, up to four
     * hops along `call` edges into up to eight steps each, skipping utility, config and test
     * layers. The hop walk is breadth-first with a visited set shared by all hops of one entry.
     */
    fun candidates(map: CodeMap): List<Candidate> {
        /**
         * Each caller's targets are ordered by the comparator before being reduced to ids. The
         * table is rebuilt from the workspace graph on every call.
         */
        val callees: Map<String, List<String>> = workspace.graph().edges
            .filter { it.type == "call" }
            .groupBy { it.from }
            .mapValues { (_, edges) -> edges.sortedWith(DomainMapperCandidatesLambdaInlinedSortedByClosure2x1()).map { it.to } }
        return map.entries
            .filter { map.files[it.file]?.category == "code" } // entries in code files only
            .take(MAX_FLOWS)
            .mapIndexed { i, entry ->
                val visited = mutableSetOf(entry.symbolId)
                val steps = mutableListOf<FlowNode>()
                var frontier = listOf(entry.symbolId)
                repeat(CHAIN_DEPTH) {
                    // `visited.add` is false for an id already seen, so a callee reached twice, in
                    // the same hop or an earlier one, is expanded only once.
                    frontier = frontier.flatMap { callees[it].orEmpty() }.filter { visited.add(it) }
                    // Skipped nodes, ids with no function and nodes past the step cap stay in the
                    // frontier, so the walk still goes through them. For example, a service
                    // reached through a skipped utility still becomes a step one hop later.
                    frontier.mapNotNull { map.functions[it] }
                        .filterNot { candidatesSkipped(map, it) }
                        .forEach { if (steps.size < MAX_STEPS) steps += it }
                }
                // The entry's file is counted even when none of the steps live in it.
                val files = (steps.map { it.file } + entry.file).toSet()
                Candidate("F${i + 1}", entry, steps, files)
            }
            .filter { it.steps.isNotEmpty() }
    }

    suspend fun map(map: CodeMap, insights: Map<String, StoredInsight>): Pair<List<MapDomain>, List<Candidate>> {
        val cands = candidates(map)
        // With no candidates, the model is not called.
        if (cands.isEmpty()) return emptyList<MapDomain>() to cands
        val request = ChatRequest.builder()
            .messages(
                SystemMessage.from(SYSTEM),
                UserMessage.from(UntrustedData.fence(input(cands, insights), "domain-candidates")),
            )
            .build()
        // The empty callback ignores streamed pieces; only the final message text is parsed, and a
        // null text becomes "".
        val reply = models.stream(PURPOSE, request) { }.aiMessage().text().orEmpty()
        return parse(reply, cands, map) to cands
    }

    /**
     * Each flow is one line, followed by indented step lines whose ids, such as F2.S3, are the
     * exact form `parse` decodes. Summaries are cut to 160 and 100 characters. The whole text is
     * cut to 30,000 characters, which can drop late flows or end mid-line.
     */
    fun input(candidates: List<Candidate>, insights: Map<String, StoredInsight>): String =
        buildString {
            for (c in candidates) {
                append("Flow ${c.key}: starts at ${c.entry.label} (${c.entry.file}:${c.entry.line})")
                insights[c.entry.file]?.let { append(" — ${it.summary.take(160)}") }
                append('\n')
                for ((i, s) in c.steps.withIndex()) {
                    append("  ${c.key}.S${i + 1} ${listOf(s.owner, s.label).filter { n -> n.isNotEmpty() }.joinToString(".")} (${s.file}:${s.startLine})")
                    insights[s.file]?.let { append(" — ${it.summary.take(100)}") }
                    append('\n')
                }
            }
        }.take(INPUT_CHARS)

    /**
     * A node whose file is not in the map counts as skipped.
     */
    private fun candidatesSkipped(map: CodeMap, node: FlowNode): Boolean {
        val file = map.files[node.file] ?: return true
        return file.category != "code" ||
            map.layerOf(file) in setOf("utility", "config", "test")
    }

    companion object {
        const val PURPOSE = "codemap-domains"

        // Flow and step ids are snapped to the candidate flows shown to the model — the step
        // id's ordinal picks the exact node, so a hallucinated step drops, never mislabels.
        fun parse(reply: String, candidates: List<Candidate>, map: CodeMap): List<MapDomain> {
            val candByKey = candidates.associateBy { it.key }
            // This set is shared across all domains, so a flow claimed by an earlier domain is
            // dropped from later ones.
            val usedFlows = mutableSetOf<String>()
            return ModelJson.array(ModelJson.read(reply), "domains").mapIndexedNotNull { d, obj ->
                val name = ModelJson.text(obj, "name", 60) ?: return@mapIndexedNotNull null
                val flows = ModelJson.array(obj, "flows").mapNotNull flow@{ flowJson ->
                    val key = ModelJson.text(flowJson, "id", 10) ?: return@flow null
                    val cand = candByKey[key] ?: return@flow null
                    if (!usedFlows.add(key)) return@flow null // first domain wins
                    val steps = ModelJson.array(flowJson, "steps").mapNotNull step@{ stepJson ->
                        val sid = ModelJson.text(stepJson, "id", 16) ?: return@step null
                        // A missing delimiter yields "", so a step id from another flow drops. For
                        // example, under key F2, "F2.S3" picks the third step, while "F12.S1"
                        // fails. Ordinals of 0 or past the list fall out at `getOrNull`.
                        val idx = sid.substringAfter("$key.S", "").toIntOrNull() ?: return@step null
                        val node = cand.steps.getOrNull(idx - 1) ?: return@step null
                        MapFlowStep(node.id, ModelJson.text(stepJson, "name", 80) ?: node.label,
                            listOf(node.owner, node.label).filter { it.isNotEmpty() }.joinToString("."),
                            node.file, node.startLine)
                    }.distinctBy { it.symbolId }
                    // The name falls back to the entry label. A trigger outside `TRIGGERS` after
                    // lowercasing becomes "other".
                    MapFlow(key, ModelJson.text(flowJson, "name", 80) ?: cand.entry.label,
                        ModelJson.text(flowJson, "summary", 300) ?: "", cand.entry.symbolId, cand.entry.label, cand.entry.file,
                        cand.entry.line, ModelJson.text(flowJson, "trigger", 10)?.lowercase()?.takeIf { it in TRIGGERS } ?: "other", steps)
                }
                // A domain is kept only if at least one of its flows survives.
                if (flows.isEmpty()) return@mapIndexedNotNull null
                val rules = ModelJson.array(obj, "rules").mapNotNull { r ->
                    val text = ModelJson.text(r, "text", 240) ?: return@mapNotNull null
                    val at = ModelJson.text(r, "at", 1100)
                    // The split is at the last colon: "./src/Order.kt:42" gives "src/Order.kt" and
                    // 42. With no colon, the line fails to parse and the rule keeps no location.
                    val file = at?.substringBeforeLast(':')?.removePrefix("./")
                    val line = at?.substringAfterLast(':')?.toIntOrNull()
                    val known = file?.let { map.files[it] }
                    // A file recorded with 0 lines skips the range check. An unknown file or a
                    // line outside the range still keeps the rule text, only without a location.
                    if (known != null && line != null && (known.lines == 0 || line in 1..known.lines))
                        MapRule(text, file, line) else MapRule(text)
                }.take(8)
                // `d` is the domain's index in the reply's array, counting domains dropped
                // earlier.
                val id = Keys.kebab(name).ifEmpty { "d$d" }
                MapDomain("domain:$id", name, ModelJson.text(obj, "summary", 400) ?: "",
                    ModelJson.strings(obj, "entities").map { it.take(60) }.take(10), rules,
                    ModelJson.strings(obj, "interactions").map { it.take(200) }.take(6), flows)
            }.take(8)
        }

        /**
         * Same values as the trigger list in the system prompt.
         */
        private val TRIGGERS = setOf("http", "cli", "event", "job", "ui", "other")

        /**
         * The JSON shape shown here uses the same keys and id formats that `parse` reads.
         */
        private val SYSTEM = """
      You are a business analyst reading a codebase. Below are flows found in the code: each starts at an entry function
      and lists the calls along its chain, with ids. Group the flows into 2 to 6 business domains, using the code's own
      business words. For each domain give a name, two sentences on what it handles, its key entities, its important
      business rules, and how it interacts with other domains. For each rule, cite the file:line that enforces it when
      you can see one in the list; otherwise leave "at" out. For each flow give a name, one sentence, its trigger
      (http, cli, event, job, ui or other), and its steps as ids from the list, in order, each with a short business name.
      You may leave out flows and steps that are plumbing. Never invent a flow, a step or an id.
      Answer with JSON only:
      {"domains":[{"name":"...","summary":"...","entities":["..."],"rules":[{"text":"...","at":"file:line"}],
        "interactions":["..."],"flows":[{"id":"F1","name":"...","summary":"...","trigger":"http",
        "steps":[{"id":"F1.S1","name":"..."}]}]}]}
      ${UntrustedData.POLICY}
    """.trimIndent()

        private const val MAX_FLOWS = 14
        private const val MAX_STEPS = 8
        private const val CHAIN_DEPTH = 4
        /**
         * Counted in characters of the rendered input, not in model tokens.
         */
        private const val INPUT_CHARS = 30_000
    }
}
