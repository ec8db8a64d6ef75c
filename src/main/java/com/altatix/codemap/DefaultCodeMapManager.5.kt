package com.altatix.codemap

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.Json
import com.altatix.client.response.DomainMapResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.MapSearchHit
import com.altatix.codemap.insight.DomainMapper
import com.altatix.codemap.insight.InsightSearch
import com.altatix.codemap.insight.Keys
import com.altatix.workspace.WorkspaceManager
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class DefaultCodeMapManager(
    private val workspace: WorkspaceManager,
    private val store: CodeMapStore,
    private val models: AiModels?,
) : CodeMapManager, AutoCloseable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // The stored insights map the cached search index was built from, with that index.
    @Volatile
    private var searchCache: Pair<Map<String, StoredInsight>, InsightSearch>? = null

    // Background explain run: explain() starts it and reports progress, stopExplaining() stops it.
    private val explanation: ExplainRun =
        ExplainRun(
            scope = scope,
            work = {
                UnderstandingPipeline(workspace, store, models ?: AiModels.fromEnvironment(), scope)
            },
            generation = { workspace.current().map.generation },
            demand = { workspace.current().let { it.map.files.isNotEmpty() && !it.isGenerating() } },
            label = { "${workspace.repoRoot()}:${workspace.effectiveBranch()}" },
        )

    override suspend fun explain(): ExplainStatusResponse = explanation.start()

    override fun stopExplaining(): ExplainStatusResponse = explanation.stop()

    /**
     * Insight search over the stored insights. The index is built once per stored insights map and
     * reused while the store hands back the same map. The build and each query run on the IO
     * dispatcher, off whatever thread called in.
     */
    override suspend fun search(query: String, limit: Int): List<MapSearchHit> {
        return runInterruptible(Dispatchers.IO) {
            val insights = store.insights(root())
            val search = searchCache?.takeIf { it.first === insights }?.second
                ?: InsightSearch(insights.values).also { searchCache = insights to it }
            search.search(query, limit)
        }
    }

    // ---- Domains and feature flows ----

    override suspend fun domains(): DomainMapResponse = withContext(Dispatchers.IO) {
        val map = current()
        val doc = store.document(map.root, "domains") ?: return@withContext DomainMapResponse(
            domains = emptyList(),
            message = listOf("Domains are not mapped yet. Map the domains asks your AI model once."),
        )
        val parsed = runCatching { Json.mapper.readValue(doc.body, DomainDocument::class.java) }
            .getOrNull() ?: return@withContext DomainMapResponse(
            domains = emptyList(),
            message = listOf("The stored domain map could not be read; map the domains again."),
        )
        // Freshness is judged per flow against the hashes of the files it was read through, and
        // against whether its entry function still exists.
        val domains = parsed.domains.map { domain ->
            domain.copy(
                flows = domain.flows.map { flow ->
                    val walkedFiles = parsed.flowFiles[flow.id] ?: emptyMap()
                    val stale = walkedFiles.any { (path, hash) -> map.files[path]?.hash != hash } ||
                        !map.functions.containsKey(flow.entryId)
                    // Keep only the steps whose functions still resolve.
                    val steps = flow.steps.filter { map.functions.containsKey(it.symbolId) }
                    flow.copy(steps = steps, stale = stale)
                },
            )
        }
        DomainMapResponse(
            domains = domains,
            source = "ai",
            model = doc.model,
            stale = domains.any { d -> d.flows.any { it.stale } },
            generatedAt = parsed.generatedAt,
        )
    }

    override suspend fun mapDomains(): DomainMapResponse = withContext(Dispatchers.IO) {
        val ai = models?.takeIf { it.settings.available }
            ?: throw AiFailure("AI_OFF", "Set up AI in Settings to map the domains.")
        val map = current()
        val mapper = DomainMapper(ai, workspace)
        val insights = store.insights(map.root)
        val (domains, candidates) = mapper.map(map, insights)
        if (candidates.isEmpty()) {
            return@withContext DomainMapResponse(
                domains = emptyList(),
                message = listOf("No entry functions with calls to follow. Domains start from entry points the index finds."),
            )
        }
        if (domains.isEmpty()) {
            return@withContext DomainMapResponse(
                domains = emptyList(),
                message = listOf("The model's answer did not check out against the code, so nothing was kept. Try again."),
            )
        }
        val flowFiles = candidates.associate { c ->
            c.key to c.files.associateWith { map.files[it]?.hash.orEmpty() }
        }
        store.putDocument(
            map.root,
            "domains",
            Keys.sha(flowFiles.toString()),
            Json.write(DomainDocument(domains, flowFiles, Instant.now().toString())),
            ai.settings.model,
        )
        domains()
    }
}
