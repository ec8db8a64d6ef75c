package com.altatix.codemap.overview

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.client.Json
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewBrand
import com.altatix.client.response.OverviewPart
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.OverviewStyle
import com.altatix.client.response.OverviewTerm
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapStore
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.knowledge.EntryFiles
import com.altatix.codemap.overview.collect.OverviewCollectors
import com.altatix.codemap.overview.fact.AgentHomes
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.NestedRepositories
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts
import com.altatix.codemap.overview.fact.ReadFolder
import com.altatix.codemap.overview.read.OverviewReaders
import com.altatix.git.GitHistory
import com.altatix.git.GitHistoryCache
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Builds the Overview tab: what code reads from the open folder (its apps, stack, pipeline, start
 * steps, settings, guides) and what a model puts into words about it, one part at a time.
 *
 * The folder is read once per map and workspace change. Each part's reading is kept in the store
 * under the fingerprint of what it was asked, so a changed folder shows it as stale; its cited
 * lines are checked again on every read. A reading runs in [scope] and shows while it is written.
 */
class OverviewService(
    private val workspace: WorkspaceManager,
    internal val store: CodeMapStore,
    private val models: AiModels?,
    internal val notifier: Notifier,
    /** Where kept readings are also recorded as knowledge; none when null. */
    internal val knowledge: EntryFiles?,
    /** The workspace change counter: a new count reads the folder again. */
    private val changed: () -> Long?,
    private val histories: GitHistoryCache,
    private val scope: CoroutineScope,
    private val currentMap: suspend () -> CodeMap,
) {
    /** What the folder holds, as code read it. */
    class OverviewRead(val folder: OpenFolder, val built: OverviewBuilder.Built, val facts: Facts, val brand: OverviewBrand)

    /**
     * Where each part stands: the facts its reader is given (the folder's, and what other parts
     * found), the fingerprint of what it would be asked, what is said of it so far and its state.
     */
    class OverviewStanding(
        val facts: Facts,
        val fingerprints: Map<String, String>,
        val said: Map<String, OverviewExplainer.Explanation>,
        val states: Map<String, String>,
    )

    /** One part being read. */
    class Run(val work: Job)

    /** The partial reading of each part being read, by its run key. */
    internal val overviewLive = ConcurrentHashMap<String, OverviewExplainer.Explanation>()

    /** When the page was last told of a partial reading. */
    internal val overviewTold = AtomicLong()
    internal val overviewRevision = MutableStateFlow(0L)
    internal val overviewRuns = ConcurrentHashMap<String, Run>()

    private val screens = ScreenReads()
    private val routes = RouteScans()
    private val kept = AtomicReference<Pair<String, OverviewRead>?>(null)
    private val reading = Mutex()

    /** Bumps whenever a reading moves on or ends. */
    val changes: StateFlow<Long>
        get() = overviewRevision

    fun register(registry: CacheRegistry) {
        registry.register(
            SCREENS_CACHE,
            {
                CacheReport(
                    SCREENS_CACHE,
                    "memory",
                    screens.size.toLong(),
                    hits = screens.hitCount,
                    misses = screens.loadCount,
                    note = "1 entry per native source file · by its content hash",
                )
            },
            OverviewServiceRegisterClosure2(screens),
        )
    }

    suspend fun overview(): OverviewResponse {
        val map = currentMap()
        val read = read(map)
        return composed(map, read, standing(map, read))
    }

    /**
     * Starts reading [part], unless its kept reading still fits the folder or it is being read;
     * [fresh] reads it again anyway. Answers the page as it stands, the part being read.
     */
    suspend fun explain(part: String, fresh: Boolean): OverviewResponse {
        if (OverviewReaders.of(part) == null) {
            throw WorkspaceException(400, "There is no part \"$part\". The parts are: ${OverviewExplainer.PARTS.joinToString()}.")
        }
        val models = models?.takeIf { it.settings.available } ?: throw AiFailure("AI_OFF", "Set up AI in Settings to read the overview.")
        val map = currentMap()
        val read = read(map)
        val at = standing(map, read)
        if (fresh || at.states[part] != READY) {
            val key = key(map, part)
            val run = overviewRuns.computeIfAbsent(key) {
                Run(
                    scope.launch(
                        start = CoroutineStart.LAZY,
                        block = OverviewServiceExplainRunClosure1x1(this, map, part, key, models, read, at, at.fingerprints.getValue(part)),
                    ),
                )
            }
            run.work.start()
        }
        return composed(map, read, standing(map, read))
    }

    /** The text of one of the AI guides the folder holds; null for any other path. */
    suspend fun guide(path: String): String? {
        val read = read(currentMap())
        return read.facts.get(OverviewFacts.AI_GUIDES).firstOrNull { it.path == path }
            ?.let { runInterruptible(Dispatchers.IO) { read.folder.text(it.path) } }
    }

    suspend fun patterns(): List<OverviewPattern> {
        val map = currentMap()
        val apps = read(map).built.apps
        val links = workspace.typeLinks()
        return withContext(Dispatchers.Default) { PatternFinder(map, links, apps).find() }
    }

    /** Who worked on each app in the last [PEOPLE_DAYS] days; null outside git. */
    suspend fun people(): OverviewPeople? {
        val map = currentMap()
        val history = history(map, PEOPLE_DAYS) ?: return null
        val since = System.currentTimeMillis() - Duration.ofDays(PEOPLE_DAYS).toMillis()
        return withContext(Dispatchers.Default, OverviewServicePeoplePeopleClosure(history, read(map).built.apps, since))
    }

    /** The folder as read for [map], and its apps. */
    suspend fun folderAndApps(map: CodeMap): Pair<OpenFolder, List<OverviewApp>> =
        read(map).let { it.folder to it.built.apps }

    /** The git history of the last [days] days; null outside git. */
    suspend fun history(map: CodeMap, days: Long): GitHistory? = histories.history(map.root, days)

    /** The store document kind a part's reading is kept under: the part's own name, as a kind holds at most 20 characters. */
    internal fun partKind(part: String): String = part

    private fun key(map: CodeMap, part: String): String = "${map.root}#$part"

    /**
     * The folder, read by the collectors with [map] given; kept while the map and the workspace's
     * change count stay the same. The AI tools' own folders are read beside the indexed files, and
     * nested repositories are left out.
     */
    private suspend fun read(map: CodeMap): OverviewRead = reading.withLock {
        val version = "${map.root}@${map.version}|${changed()}"
        kept.get()?.takeIf { it.first == version }?.let { return@withLock it.second }
        val root = workspace.root ?: throw WorkspaceException(404, "No folder open")
        val tree = workspace.tree().files
        val read = runInterruptible(Dispatchers.IO) {
            val all = (tree + AgentHomes.find(root)).distinct()
            val folder = ReadFolder(all, NestedRepositories.find(root, all)) { path ->
                if (AgentHomes.owns(path)) AgentHomes.read(root, path) else Files.readString(root.resolve(path))
            }
            val facts = OverviewCollectors.engine(
                routes = { paths -> routes.scan(paths, { Keys.sha(folder.text(it)) }, folder::text) },
                screens = OverviewServiceBuiltReadCollectedClosure4x1x2(screens),
            )
                .run(folder, Facts.NONE.with(OverviewFacts.MAP, map)).facts
            OverviewRead(folder, facts.get(OverviewFacts.BUILT), facts, facts.get(OverviewFacts.BRAND))
        }
        kept.set(version to read)
        read
    }

    /**
     * Each part in turn, the readers another part's reading feeds coming after it: the fingerprint
     * of what it would be asked, its kept reading with the evidence that still holds (its partial
     * reading while it is read), and its state.
     */
    private suspend fun standing(map: CodeMap, read: OverviewRead): OverviewStanding {
        var facts = read.facts
        val fingerprints = HashMap<String, String>()
        val said = HashMap<String, OverviewExplainer.Explanation>()
        val states = LinkedHashMap<String, String>()
        val holds = OverviewServiceStandingKeptClosure(StillHolds(read.folder))
        for (reader in OverviewReaders.ALL.sortedWith(OverviewServiceStandingInlinedSortedByClosure())) {
            val part = reader.part
            val fingerprint = OverviewExplainer.asked(part, map.moduleLabel(""), read.built, facts.get(OverviewFacts.SOURCES), facts)
                ?.fingerprint ?: continue
            val stored = runInterruptible(Dispatchers.IO) { store.document(map.root, partKind(part)) }
            val held = stored?.let { runCatching { Json.read<OverviewExplainer.Explanation>(it.body) }.getOrNull() }?.checked(holds)
            (overviewLive[key(map, part)] ?: held)?.let { said[part] = it }
            fingerprints[part] = fingerprint
            states[part] = when {
                overviewRuns.containsKey(key(map, part)) -> READING
                held == null -> NONE
                stored.fingerprint == fingerprint -> READY
                else -> STALE
            }
            // What the product promises is what the use cases are matched to.
            if (part == PRODUCT && held != null) facts = facts.with(OverviewFacts.PROMISED, held.features.map { it.text })
        }
        return OverviewStanding(facts, fingerprints, said, states)
    }

    /** The page: what code found, with what the parts said of it filled in. */
    private fun composed(map: CodeMap, read: OverviewRead, at: OverviewStanding): OverviewResponse {
        val facts = read.facts
        val built = read.built
        val said = at.said.values.fold(OverviewExplainer.Explanation()) { all, one -> all.with(one) }
        return OverviewResponse(
            name = map.moduleLabel(""),
            brand = read.brand,
            problem = said.problem.map(StartHerePage::statement),
            audience = said.audience,
            apps = StartHerePage.apps(built.apps, facts.get(OverviewFacts.APP_IMAGES), said.apps),
            repository = built.repository,
            style = OverviewStyle(
                tags = StartHerePage.tags(built.tags, read.folder.left),
                summary = said.style.map(StartHerePage::statement),
            ),
            // The links code found, then the ones the model saw that code did not.
            links = built.links + said.links.filter { ai -> built.links.none { it.from == ai.from && it.to == ai.to } },
            externals = built.externals,
            pipeline = facts.get(OverviewFacts.PIPELINE),
            environments = StartHerePage.environments(facts.get(OverviewFacts.ENVIRONMENTS), said.environments),
            delivery = said.delivery.map(StartHerePage::statement),
            domain = said.domain.map { OverviewTerm(it.term, StartHerePage.statement(it.meaning)) },
            useCases = StartHerePage.useCases(said.features, said.useCaseWords),
            entryGroups = StartHerePage.entryGroups(EntryGroups.of(built.endpoints, built.entries), said.groups, said.matches),
            rules = StartHerePage.rules(said.rules, said.ruleWords, OverviewServiceOverviewClosure5(read.folder)),
            aiGuides = facts.get(OverviewFacts.AI_GUIDES),
            contribute = StartHerePage.contribute(facts.get(OverviewFacts.STEPS), said.contribute),
            config = StartHerePage.config(facts.get(OverviewFacts.CONFIG), said.settings),
            parts = at.states.mapValues { OverviewPart(it.value) },
        )
    }

    private companion object {
        const val SCREENS_CACHE = "Overview screens"

        /** How far back the people overview looks. */
        const val PEOPLE_DAYS = 180L

        /** The part whose features are the product's promises. */
        const val PRODUCT = "product"

        const val READY = "ready"
        const val STALE = "stale"
        const val READING = "reading"
        const val NONE = "none"
    }
}
