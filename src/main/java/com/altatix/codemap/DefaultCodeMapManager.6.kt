package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.KnowledgeState
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.inspect.FolderInspector
import com.altatix.codemap.knowledge.EntryFiles
import com.altatix.codemap.knowledge.Harvest
import com.altatix.codemap.knowledge.KnowledgeBuild
import com.altatix.codemap.knowledge.KnowledgeEntry
import com.altatix.codemap.knowledge.Staleness
import com.altatix.codemap.knowledge.StartPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultCodeMapManager(
    private val store: CodeMapStore,
    private val entries: suspend () -> List<FlowEntry>,
    internal val models: AiModels? = null,
    // (model, input tokens, output tokens, purposes) -> estimated cost.
    private val estimate: (model: String, ins: Long, outs: Long, purposes: List<String>) -> Double =
        { _, _, _, _ -> 0.0 },
    private val knowledge: EntryFiles? = null,
    private val knowledgeBuild: KnowledgeBuild? = null
) : CodeMapManager, AutoCloseable {

    override suspend fun start(): StartHereResponse {
        val map = current(); val domains = domains()
        return withContext(Dispatchers.IO) {
            val s = models?.settings
            val ai = s?.available == true
            val overview = store.summary(map.root, "", true)
            val overviewState = when {
                overview != null && !overview.empty ->
                    if (overview.hash == FolderInspector.fingerprint(map, "")) "ready" else "stale"
                ai -> "none"; else -> "off"
            }
            val persisted = knowledge?.read(map.root).orEmpty()
            val insights = store.insights(map.root)
            val hidden = persisted.filter { it.hidden }.map { it.id }.toSet()
            // Ids of the flows marked stale, handed to the harvest.
            val staleFlows = domains.domains.flatMap { it.flows }
                .filter { it.stale }.map { it.id }.toSet()
            val derived = Harvest.entries(map, domains.domains, staleFlows)
                .filter { it.id !in hidden }
            StartPage.compose(
                map = map,
                overview = overview?.takeUnless { it.empty },
                overviewState = overviewState,
                entries = persisted + derived,
                brief = { store.summary(map.root, it, true)?.what?.firstOrNull()?.text },
                configHint = { path ->
                    // Prefer the stored insight; else the first statement of the summary.
                    insights[path]?.summary
                        ?: store.summary(map.root, path, false)?.what?.firstOrNull()?.text
                },
                knowledge = knowledgeState(map, persisted)
            )
        }
    }

    /** The knowledge state for the start page: whether knowledge can be built,
     *  whether a build runs, how many written entries are stale, the last
     *  run's log and a cost estimate. Structural and hidden entries do not
     *  count as written.
     */
    private fun knowledgeState(map: CodeMap, persisted: List<KnowledgeEntry>): KnowledgeState {
        val s = models?.settings
        val written = persisted.filter { it.origin != "structural" && !it.hidden }
        val aiWritten = written.any { it.origin == "ai" }
        return KnowledgeState(
            available = s?.available == true && knowledge != null,
            model = s?.model,
            hasAiWritten = aiWritten,
            building = knowledgeBuild?.building == true,
            stale = written.count { Staleness.stale(map, it) },
            lastRun = knowledge?.lastLog(map.root),
            estInputTokens = 9000L,
            estOutputTokens = 3500L,
            estUsd = s?.let {
                estimate(
                    meterModel(it, false),
                    9000L,
                    3500L,
                    KNOWLEDGE_PURPOSES
                )
            },
            folderPath = knowledge?.folder(map.root)?.toString(),
            buildError = knowledgeBuild?.message(map.root)
        )
    }
}
