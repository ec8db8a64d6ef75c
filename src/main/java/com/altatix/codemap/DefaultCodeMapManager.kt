package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.changes.ChangeManager
import com.altatix.client.response.CodeMapResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.MapNode
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.health.HealthService
import com.altatix.codemap.insight.InsightSearch
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.codemap.knowledge.EntryFiles
import com.altatix.codemap.knowledge.KnowledgeBuild
import com.altatix.codemap.overview.OverviewService
import com.altatix.git.GitCommitStore
import com.altatix.git.GitHistoryCache
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class DefaultCodeMapManager(
    internal val workspace: WorkspaceManager,
    internal val store: CodeMapStore,
    /** Supplies the flow entries that map builds read. */
    private val entries: suspend () -> List<FlowEntry>,
    /** The AI models, or null when there are none. */
    internal val models: AiModels? = null,
    /** The change review manager, if any. */
    private val review: ChangeManager? = null,
    /** The cost estimator handed to explanation runs. */
    private val estimate: (q: String, maxContextTokens: Long, maxOutputTokens: Long, purposes: List<String>) -> Double =
        { _, _, _, _ -> 0.0 },
    /** Notifications; defaults to none. */
    private val notifier: Notifier = Notifier.NONE,
    /** Start following map builds right away. */
    prebuild: Boolean = false,
    /** Knowledge entry files, if any. */
    private val knowledge: EntryFiles? = null,
    /** The workspace change counter. */
    private val changed: () -> Long? = { null },
    /** The workspace's git commits, read by the fallback history cache. */
    private val commits: GitCommitStore = GitCommitStore.NONE,
    /** A shared git history cache; when null the manager creates its own over [commits]. */
    sharedHistories: GitHistoryCache? = null,
) : CodeMapManager, java.lang.AutoCloseable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val builds = MapBuilds(scope, workspace, store, entries)
    init {
        if (prebuild) builds.follow()
    }

    /** Cached insights together with their search index. */
    @Volatile
    private var searchCache: Pair<Map<String, StoredInsight>, InsightSearch>? = null

    internal val descriptions = KeptDescriptions(scope)
    private val focusAnswers = FocusAnswers(scope, workspace, store, notifier, descriptions)
    private val summaries = PageSummaries(workspace, store, notifier)
    private val suggestions = TopicSuggestions(scope, notifier)
    private val explanation = ExplainRun(
        workspace,
        store,
        models,
        notifier,
        estimate,
        DefaultCodeMapManagerExplanationClosure(this),
    )
    override val explainChanges: StateFlow<ExplainStatusResponse> = explanation.changes
    private val knowledgeBuild = knowledge?.let { KnowledgeBuild(workspace, it, notifier) }
    private val knowledgeRun = AtomicReference<Deferred<StartHereResponse>?>(null)

    // Uses the shared history cache when one is given, else a private one over [commits].
    private val overviews = OverviewService(
        workspace,
        store,
        models,
        notifier,
        knowledge,
        changed,
        sharedHistories ?: GitHistoryCache(scope, commitsSource = commits),
        scope,
        DefaultCodeMapManagerOverviewsClosure(this),
    )
    private val healths = HealthService(workspace, store, overviews, DefaultCodeMapManagerHealthsClosure(this))

    private fun root(): String = workspace.root?.toString() ?: throw WorkspaceException(404, "No folder open")

    override suspend fun current(): CodeMap = builds.current()

    override suspend fun map(level: String, scope: String, limit: Int, stale: Boolean): CodeMapResponse =
        withContext(Dispatchers.IO, DefaultCodeMapManagerMapClosure2(stale, this, level, scope, limit))

    internal fun modules(
        map: CodeMap,
        insights: Map<String, StoredInsight>,
    ): CodeMapResponse {
        val byModule = map.files.values.groupBy { it.module }
        val fanIn = DefaultCodeMapManagerModulesInlinedGroupingByClosure(map.moduleLinks).eachCount()
        val fanOut = DefaultCodeMapManagerModulesInlinedGroupingByClosure2(map.moduleLinks).eachCount()
        val nodes = map.modules.mapNotNull { dir ->
            val files = byModule[dir].orEmpty()
            if (files.isEmpty()) return@mapNotNull null
            val layers = DefaultCodeMapManagerModulesLambdaInlinedGroupingByClosure3x1(files, map).eachCount()
            val label = map.moduleLabel(dir)
            MapNode(
                id = "module:$dir",
                level = "module",
                name = label,
                path = dir,
                // The dominant layer, ignoring tests and docs unless nothing else is there.
                kind = layers.filterKeys { it != "test" && it != "docs" }
                    .maxByOrNull { it.value }?.key
                    ?: layers.maxBy { it.value }.key,
                lines = files.sumOf { it.lines },
                fileCount = files.size,
                symbols = files.sumOf { it.symbols },
                fanIn = fanIn[dir] ?: 0,
                fanOut = fanOut[dir] ?: 0,
                entryScore = files.maxOf { it.entryScore },
                // The module sits at its shallowest file's depth.
                depth = files.mapNotNull { it.depth }.minOrNull(),
                kindBreakdown = layers,
            )
        }
        return CodeMapResponse(
            root = map.root,
            snapshot = map.snapshot,
            level = "module",
            scope = "",
            nodes = nodes,
            edges = map.moduleLinks.map { edge(it, "m:${it.from}>${it.to}", "module:${it.from}", "module:${it.to}") },
            layers = map.layers(),
            cycles = map.moduleCycles.map { c -> c.map { "module:$it" } },
            notes = notes(map, insights),
        )
    }

    companion object {
        const val LAYERS = "layers"
        const val TOUR = "tour"
        const val DOMAINS = "domains"
        const val OVERVIEW = "overview"

        const val MAP_CACHE = "Code map"

        /** The purposes the knowledge surfaces may be served by, in order. */
        private val KNOWLEDGE_PURPOSES = listOf("codemap-knowledge", "codemap-domains", "chat")
    }
}
