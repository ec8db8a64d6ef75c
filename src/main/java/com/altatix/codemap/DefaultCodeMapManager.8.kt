package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.DiskCache
import com.altatix.changes.ChangeManager
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.MapDomain
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.health.HealthService
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.codemap.knowledge.EntryFiles
import com.altatix.codemap.knowledge.KnowledgeBuild
import com.altatix.codemap.overview.OverviewService
import com.altatix.git.GitCommitStore
import com.altatix.git.GitHistoryCache
import com.altatix.notification.Notifier
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

internal class DefaultCodeMapManager(
    private val workspace: WorkspaceManager,
    private val store: CodeMapStore,
    private val entries: suspend () -> List<FlowEntry>,
    private val models: AiModels?,
    private val review: ChangeManager?,
    private val estimate: (String, Long, Long, List<String>) -> Double? = { _, _, _, _ -> null },
    private val notifier: Notifier,
    server: Boolean = false,
    files: EntryFiles? = null,
    private val changed: () -> Long? = { null },
    private val commits: GitCommitStore = GitCommitStore.NONE,
    histories: GitHistoryCache? = null,
) : CodeMapManager, AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** Built maps, reported as the "Code map" cache. */
    private val builds = MapBuilds()
    private val focusAnswers = FocusAnswers(store)
    private val suggestions = TopicSuggestions(models, store)
    private val descriptions = KeptDescriptions(workspace)
    private val explanation = ExplainRun(store, models, notifier)
    private val knowledgeBuild: KnowledgeBuild? = if (server) KnowledgeBuild(
        files = files,
        changeEpoch = changed,
        notifier = notifier,
        commits = commits,
        meterEstimate = estimate,
    ) else null
    // The knowledge run in progress; cleared again once it completes.
    private val knowledgeRun = AtomicReference<Deferred<StartHereResponse>?>(null)
    private val healths = HealthService(store, notifier, models, workspace, histories)
    private val overviews = OverviewService(store, models, histories)

    override suspend fun impact(base: String?, head: String?): ImpactResponse? =
        withContext(Dispatchers.IO) {
            val graph = Impact(workspace, review)
            val map = current()
            graph.ofRange(map, base, head)
        }

    override suspend fun impactOf(symbolId: String): ImpactResponse? =
        withContext(Dispatchers.IO) {
            val graph = Impact(workspace, review)
            graph.ofSymbol(current(), symbolId)
        }

    /** Registers the "Code map" cache and the caches of its helpers. */
    fun registerCaches(registry: CacheRegistry, disk: DiskCache?) {
        registry.register(
            "Code map",
            {
                CacheReport(
                    name = "Code map",
                    tier = "memory",
                    entries = builds.size,
                    hits = builds.hits,
                    builds = builds.builds,
                    failures = builds.failures,
                    note = "1 entry · by the index snapshot and the named layers · " +
                        "the one before shown while it is built",
                )
            },
            DefaultCodeMapManagerRegisterCachesClosure2(builds),
        )
        focusAnswers.register(registry, disk)
        suggestions.register(registry, disk)
        descriptions.register(registry)
        healths.register(registry)
        overviews.register(registry)
    }

    override fun close() {
        explanation.close()
        knowledgeBuild?.stop()
        scope.cancel()
    }

    companion object {
        /** Whether [f] is a hashed code or test file in a known language. */
        internal fun explainable(f: MapFile): Boolean =
            f.language != null && (f.category == "code" || f.category == "test") && f.hash != null

        /** Fingerprints the code files' paths together with each one's stored summary. */
        internal fun layersFingerprint(map: CodeMap, insights: Map<String, StoredInsight>): String =
          Keys.sha(
          map.files.values
            .filter { it.category == "code" }
            .joinToString("\n") { file ->
              val summary = insights[file.path]?.summary
              "${file.path}:${summary?.hashCode()}"
            })

      /** Fingerprints the layers, the first 40 reading-order stops and the first 6 entries. */
        internal fun tourFingerprint(map: CodeMap): String =
          Keys.sha(
          map.layers().joinToString { it.id } +
        "|" +
        map.readingOrder.take(40).joinToString() +
        "|" +
        map.entries.take(6).joinToString { it.symbolId })

      /** The metered model name: gemini may use its light model, other providers are prefixed with their name. */
        fun meterModel(s: AiSettings, light: Boolean): String =
          if (s.provider == "gemini") { if (light) s.lightModel ?: s.model else s.model } else "${s.provider}/${s.model}"

        /** Opens the map database under [dataDir] and wires a manager with its knowledge files beside it. */
        fun create(
          dataDir: Path,
          workspace: WorkspaceManager,
          entries: suspend () -> List<FlowEntry>,
          models: AiModels?,
          review: ChangeManager?,
          notifier: Notifier = Notifier.NONE,
          changed: () -> Long? = { null },
          commits: GitCommitStore = GitCommitStore.NONE,
          histories: GitHistoryCache? = null,
          estimate: (String, Long, Long, List<String>) -> Double?,
        ): DefaultCodeMapManager = DefaultCodeMapManager(
        workspace = workspace,
        store = CodeMapStore(SqliteDatabase.open(dataDir.resolve("codemap.db"), CodeMapSchema.schema)),
        entries = entries,
        models = models,
        review = review,
        notifier = notifier,
        changed = changed,
        commits = commits,
        histories = histories,
        estimate = estimate,
        server = true,
        files = EntryFiles(dataDir.resolve("knowledge")),
    )
    }

    data class DomainDocument(
        val domains: List<MapDomain> = emptyList(),
        val flowFiles: Map<String, Map<String, String>> = emptyMap(),
        val generatedAt: String = "",
    )
}
