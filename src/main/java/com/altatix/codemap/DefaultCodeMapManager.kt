/*
 * Serves the code map and the views built on it: module and file graphs, per-file explanations,
 * call paths, tours, insight search, domain flows, the start page, knowledge builds, overviews,
 * health and impact. Most queries take the current CodeMap from MapBuilds, read stored insights
 * and documents from CodeMapStore on the IO dispatcher, and shape them into response objects.
 * Long-running AI work goes to helper objects built over the same workspace, store and notifier,
 * several of which share this manager's coroutine scope. Calls here that need a model check that
 * its settings report available, and otherwise throw an AI_OFF failure or go on without one;
 * close() stops the explanation and knowledge runs before it cancels the shared scope.
 */
package com.altatix.codemap

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.DiskCache
import com.altatix.changes.ChangeManager
import com.altatix.client.Json
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.CodeMapResponse
import com.altatix.client.response.DomainMapResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.FileInsightResponse
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InspectFocusResponse
import com.altatix.client.response.InspectResponse
import com.altatix.client.response.KnowledgeState
import com.altatix.client.response.MapDomain
import com.altatix.client.response.MapEdge
import com.altatix.client.response.MapFileResponse
import com.altatix.client.response.MapNode
import com.altatix.client.response.MapPathResponse
import com.altatix.client.response.MapSearchHit
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.MapTourStep
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.health.HealthService
import com.altatix.codemap.health.HealthValidated
import com.altatix.codemap.insight.DomainMapper
import com.altatix.codemap.insight.InsightSearch
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.inspect.FolderInspector
import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.codemap.knowledge.ConceptWriter
import com.altatix.codemap.knowledge.EntryFiles
import com.altatix.codemap.knowledge.Harvest
import com.altatix.codemap.knowledge.KnowledgeBuild
import com.altatix.codemap.knowledge.KnowledgeEntry
import com.altatix.codemap.knowledge.Staleness
import com.altatix.codemap.knowledge.StartPage
import com.altatix.codemap.overview.OverviewService
import com.altatix.git.GitCommitStore
import com.altatix.git.GitHistoryCache
import com.altatix.notification.Notifier
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager

import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * The manager owns its helpers and their shared scope, so it must be closed to stop their work.
 * The optional collaborators (models, review, knowledge) are each checked for null at the point of
 * use.
 */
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
    private val estimate: (model: String, inputTokens: Long, outputTokens: Long, purposes: List<String>) -> Double? =
        { _, _, _, _ -> null },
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
) : CodeMapManager, AutoCloseable {

    // SupervisorJob keeps a failing child, such as one knowledge build, from cancelling the scope
    // and every other coroutine that runs in it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Properties are initialized in declaration order, so builds must be declared before the init
    // block that may start following builds.
    internal val builds = MapBuilds(scope, workspace, store, entries)
    init {
        if (prebuild) builds.follow()
    }

    /** Cached insights together with their search index. */
    @Volatile
    private var searchCache: Pair<Map<String, StoredInsight>, InsightSearch>? = null

    // Built before focusAnswers because it is passed into it.
    internal val descriptions = KeptDescriptions(scope)
    private val focusAnswers = FocusAnswers(scope, workspace, store, notifier, descriptions)
    private val summaries = PageSummaries(workspace, store, notifier)
    private val suggestions = TopicSuggestions(scope, notifier)
    // The closure object receives this manager while its constructor is still running.
    private val explanation = ExplainRun(
        workspace,
        store,
        models,
        notifier,
        estimate,
        DefaultCodeMapManagerExplanationClosure(this),
    )
    // Exposes the explanation run's status flow unchanged, so observers see every status the run
    // publishes.
    override val explainChanges: StateFlow<ExplainStatusResponse> = explanation.changes
    // Null when no knowledge files were given; buildKnowledgeNow then answers 404 and
    // knowledgeState reports knowledge as unavailable.
    private val knowledgeBuild = knowledge?.let { KnowledgeBuild(workspace, it, notifier) }
    // Holds the one knowledge build in flight, or null when none runs; buildKnowledge reads and
    // swaps it atomically so concurrent callers share a single run.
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
    // Built after overviews because the health service takes the overview service as an input.
    private val healths = HealthService(workspace, store, overviews, DefaultCodeMapManagerHealthsClosure(this))

    // Every query that needs a workspace path fails with 404 here when no folder is open.
    private fun root(): String = workspace.root?.toString() ?: throw WorkspaceException(404, "No folder open")

    // Every map query below goes through this call, so all of them read whatever map MapBuilds
    // currently holds.
    override suspend fun current(): CodeMap = builds.current()

    // Switches to the IO dispatcher and hands stale, level, scope and limit to the closure that
    // produces the response.
    override suspend fun map(level: String, scope: String, limit: Int, stale: Boolean): CodeMapResponse =
        withContext(Dispatchers.IO, DefaultCodeMapManagerMapClosure2(stale, this, level, scope, limit))

    // Builds the module-level view by rolling each module's files up into one node, with lines and
    // symbols summed, the file count, and the highest entry score.
    internal fun modules(
        map: CodeMap,
        insights: Map<String, StoredInsight>,
    ): CodeMapResponse {
        // Groups every file by its module, so a module listed in map.modules but owning no files
        // gets no group.
        val byModule = map.files.values.groupBy { it.module }
        // eachCount tallies module links per grouping key; the two tallies are read by module
        // directory below, and a module missing from one counts as 0.
        val fanIn = DefaultCodeMapManagerModulesInlinedGroupingByClosure(map.moduleLinks).eachCount()
        val fanOut = DefaultCodeMapManagerModulesInlinedGroupingByClosure2(map.moduleLinks).eachCount()
        // Nodes keep the order of map.modules, because mapNotNull preserves order while it drops
        // skipped entries.
        val nodes = map.modules.mapNotNull { dir ->
            val files = byModule[dir].orEmpty()
            // Skipping empty modules also keeps maxOf below from throwing, since maxOf fails on an
            // empty list.
            if (files.isEmpty()) return@mapNotNull null
            // Counts the module's files per kind key; the same counts are shipped as
            // kindBreakdown. Example for the kind chosen below: {core=3, test=5} gives core, while
            // {test=2, docs=1} leaves nothing after the filter and falls back to test.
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
        // Module edges get ids like "m:a>b" with both ends prefixed "module:", and cycles are
        // renamed the same way so they match the node ids.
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

    /** The file view of a scope: its most connected files, their links, and stubs for the modules they reach. */
    internal fun files(
        map: CodeMap,
        scope: String,
        limit: Int,
        insights: Map<String, StoredInsight>,
    ): CodeMapResponse {
        // An empty scope takes every file. Otherwise a file matches by path prefix with a trailing
        // slash, or by module: scope "src/app" takes "src/app/Main.kt" but not
        // "src/application/X.kt".
        val inScope = map.files.values.filter { scope.isEmpty() || it.path.startsWith("$scope/") || it.module == scope }
        // Sorts by the comparator chain and keeps the first limit files. take(limit) throws
        // IllegalArgumentException for a negative limit, and a limit of 0 draws no files.
        val shown = inScope.sortedWith(DefaultCodeMapManagerFilesInlinedThenByClosure(DefaultCodeMapManagerFilesInlinedThenByDescendingClosure(DefaultCodeMapManagerFilesInlinedCompareByClosure()))).take(limit)
        // The set of drawn paths decides below which links become direct edges and which cycles
        // are kept.
        val ids = shown.map { it.path }.toSet()

        // Mutable because stub nodes for outside modules are appended after the file nodes.
        val nodes = shown.map { node(map, it, insights) }.toMutableList()
        val edges = mutableListOf<MapEdge>()
        // linkedMapOf keeps insertion order, so stub edges come out in the order their first link
        // was met.
        val outside = linkedMapOf<Pair<String, String>, MapLink>()
        // A link with both ends drawn becomes an edge. A link with one end drawn is folded into a
        // stub edge between that file and "outside:<module of the other end>". Links with neither
        // end drawn are dropped.
        map.fileLinks.forEach { link ->
            val fromShown = link.from in ids; val toShown = link.to in ids
            when {
                fromShown && toShown -> edges.add(edge(link))
                fromShown -> filesFold(outside, "file:${link.from}" to "outside:${map.files[link.to]?.module}", link)
                toShown -> filesFold(outside, "outside:${map.files[link.from]?.module}" to "file:${link.to}", link)
            }
        }
        // Stubs name only the modules the drawn files actually reach, not the index's full out-set.
        outside.keys.flatMap { listOf(it.first, it.second) }.filter { it.startsWith("outside:") }.distinct().forEach { stub ->
            val dir = stub.removePrefix("outside:")
            // One stub node per distinct outside module. productive counts every file in that
            // module, not only the files that are linked.
            nodes.add(MapNode(id = stub, kind = "outside", name = map.moduleLabel(dir), path = dir, layer = "core",
                productive = map.files.values.count { it.module == dir }))
        }
        // Each folded group becomes a single edge whose id joins the two stub ends, such as
        // "o:file:a.kt>outside:lib".
        outside.forEach { (ends, link) -> edges.add(edge(link, id = "o:${ends.first}>${ends.second}", from = ends.first, to = ends.second)) }

        // A cycle is kept only when every file in it is drawn. With 120 files in scope and a limit
        // of 50, truncated is true and the note reads "Showing the 50 most connected of 120
        // files."
        return CodeMapResponse(
            root = map.root,
            snapshot = map.snapshot,
            level = "file",
            scope = scope,
            nodes = nodes,
            edges = edges,
            layers = map.layers(),
            cycles = map.fileCycles.filter { c -> c.all { it in ids } }.map { c -> c.map { "file:$it" } },
            truncated = inScope.size > shown.size,
            notes = listOfNotNull(
                ("Showing the ${shown.size} most connected of ${inScope.size} files. Open a module or folder to see the rest.")
                    .takeIf { inScope.size > shown.size },
            ),
        )
    }

    /** Folds a link that leaves the drawn files into the one stub edge for [ends]. */
    private fun filesFold(outside: MutableMap<Pair<String, String>, MapLink>, ends: Pair<String, String>, link: MapLink) {
        // The first link for a pair of ends is stored as it is; each later link is merged into it.
        val kept = outside[ends]
        // Merging adds counts and keeps the stronger confidence: kept calls 2 and references 1,
        // plus a link with calls 3 and references 0, gives calls 5 and references 1. Examples are
        // concatenated and capped at three.
        outside[ends] = if (kept == null) link else kept.copy(
            calls = kept.calls + link.calls,
            references = kept.references + link.references,
            confidence = CodeMap.strongest(kept.confidence, link.confidence),
            examples = (kept.examples + link.examples).take(3),
        )
    }

    // Each candidate note is null unless its condition holds, and listOfNotNull drops the nulls.
    // For example, four links with zero calls yield "4 links are through types alone …".
    private fun notes(map: CodeMap, insights: Map<String, StoredInsight>): List<String> = listOfNotNull(
        "No links between files yet: no file calls another or names its types.".takeIf { map.fileLinks.isEmpty() },
        map.fileLinks.count { it.calls == 0 }.takeIf { it > 0 }
            ?.let { "$it links are through types alone (a parameter, a field, an import), drawn lighter than calls." },
        "${map.leftOut} calls matched only by a common name, or into a module no typed call reaches, are left out as unreliable."
            .takeIf { map.leftOut > 0 },
        "Files are not explained yet. Explain this codebase writes a summary per file with your AI model."
            .takeIf { insights.isEmpty() },
    )

    // The displayed name is the text after the last slash, so "src/a/B.kt" shows as "B.kt"; a path
    // with no slash shows whole.
    private fun node(map: CodeMap, f: MapFile, insights: Map<String, StoredInsight>) = MapNode(
        id = "file:${f.path}", kind = "file", name = f.path.substringAfterLast('/'), path = f.path,
        layer = map.layerOf(f), category = f.category, language = f.language,
        lines = f.lines, symbols = f.symbols, fanIn = f.fanIn, fanOut = f.fanOut, entryScore = f.entryScore, depth = f.depth,
        cluster = f.cluster, insight = insight(f, insights),
    )
    // The defaults give file-to-file ids and ends like "f:a>b", "file:a" and "file:b"; the module
    // and stub views pass their own id and ends.
    private fun edge(
        link: MapLink,
        id: String = "f:${link.from}>${link.to}",
        from: String = "file:${link.from}",
        to: String = "file:${link.to}",
    ) = MapEdge(id = id, from = from, to = to, calls = link.calls, confidence = link.confidence, examples = link.examples, kind = link.kind, references = link.references, referenceExamples = link.referenceExamples)

    /** Attaches the stored explanation, flagging it stale when its file changed under it. */
    private fun insight(f: MapFile, insights: Map<String, StoredInsight>): FileInsightResponse? {
        // Returns null when the file has no stored explanation.
        val stored = insights[f.path] ?: return null
        // Stale only when the file has a current hash and it differs from the hash stored with the
        // summary; a file without a hash is never flagged stale.
        return FileInsightResponse(
            summary = stored.summary, tags = stored.tags, complexity = stored.complexity,
            note = stored.note, stale = f.hash != null && stored.hash != f.hash, model = stored.model,
        )
    }

    /** The stored explanation of one file, null when none exists. */
    override suspend fun insight(path: String): FileInsightResponse? = withContext(Dispatchers.IO) {
        // Reads the current map on the IO dispatcher and returns null both for a path that is not
        // on the map and for a file with no stored insight.
        val map = current()
        map.files[path]?.let { insight(it, store.insights(map.root)) }
    }

    /** Runs the inspection on the IO dispatcher. */
    override suspend fun inspect(path: String, folder: Boolean, section: String, stale: Boolean): InspectResponse =
        withContext(Dispatchers.IO, DefaultCodeMapManagerInspectClosure2(stale, this@DefaultCodeMapManager, path, folder, section))

    /** Answers a question about a file or folder; the AI model is passed only when it is available. */
    override suspend fun focus(path: String, folder: Boolean, focus: String): InspectFocusResponse? {
        // Trims the question and collapses runs of whitespace, so "  why   slow\n" becomes "why
        // slow".
        val asked = focus.trim().replace(Regex("\\s+"), " ")
        // A question that is blank after trimming is refused with 400 before any map work.
        if (asked.isEmpty()) throw WorkspaceException(400, "Say what to focus on.")
        // The path is stripped of leading and trailing slashes, so "/src/" is asked as "src";
        // without an available model, null is passed.
        return focusAnswers.answer(current(), path.trim('/'), folder, asked, models?.takeIf { it.settings.available })
    }

    // Requires an available model and throws AI_OFF before touching the map when there is none.
    override suspend fun summarize(path: String, folder: Boolean): InspectResponse {
        val ai = models?.takeIf { it.settings.available }
            ?: throw AiFailure("AI_OFF", "Set up AI in Settings to write summaries.")
        val scored = current()
        val rel = path.trim('/')
        // For a single file, the path must be on the map with a known language or the call fails
        // with 404; a folder passes no file.
        val file = if (!folder) {
            scored.files[rel]?.takeIf { it.language != null }
                ?: throw WorkspaceException(404, "That file is not on the map")
        } else null

        // write reports whether the summary was written. Its result only changes the status below,
        // so the inspection is returned either way.
        val ok = summaries.write(ai, scored, rel, folder, file)
        // Re-inspects only the summary section, so the caller gets what was stored.
        val inspection = inspect(rel, folder, "summary")
        // On failure the returned summary, when present, is marked "failed"; an inspection without
        // a summary is returned unchanged.
        return if (ok) inspection else inspection.copy(summary = inspection.summary?.copy(status = "failed"))
    }

    override fun stopSummarizing(path: String, folder: Boolean) {
        // Trims slashes the same way summarize does, so the same path string reaches the summaries
        // helper.
        summaries.stop(path.trim('/'), folder)
    }

    override suspend fun topics(path: String, folder: Boolean): List<ScopeTopic> {
        val scored = current()
        val rel = path.trim('/')
        // Computes the topics already found for the path on the IO dispatcher.
        val found = withContext(Dispatchers.IO, DefaultCodeMapManagerTopicsFoundClosure(scored, this, rel, folder))
        val ai = models?.takeIf { it.settings.available }
        // Files, and any call without an available model, get only the topics already found.
        if (!folder || ai == null) return found
        // Model topics are already present, so no suggestions are requested.
        if (found.any { it.source == "model" }) return found

        // Asks the model for topic suggestions for the folder; merging then puts suggestions first
        // and found topics after them.
        val suggested = suggestions.suggest(ai, scored, rel)
        val byId = found.associateBy { it.topic.id }
        val enriched =
            suggested.map { topic ->
                val hardMatch = byId[topic.topic.id]
                // When a suggestion shares its id with a found topic, the found topic's places are
                // added, except those in files the suggestion already lists.
                if (hardMatch != null) {
                    topic.copy(
                        places = topic.places + hardMatch.places.filter { place ->
                            topic.files.none { it == place.file }
                        },
                    )
                } else {
                    topic
                }
            }
        // Found topics that no suggestion covers are kept and appended after the suggestions, so
        // none are lost in the merge.
        val soloed = found.filter { f ->
            suggested.none { it.topic.id == f.topic.id }
        }
        return enriched + soloed
    }

    // ── queries ──────────────────────────────────────────────────────────

    override suspend fun file(path: String): MapFileResponse? = withContext(Dispatchers.IO) {
        // Returns null for a path the map does not know; the lookup is by exact path, without
        // trimming.
        val map = current()
        val f = map.files[path] ?: return@withContext null
        val insights = store.insights(map.root)
        val layer = map.layerOf(f)
        // tests lists files of category "test" whose links into this file make at least one call.
        // cluster lists the other files of the same cluster, with this file removed.
        MapFileResponse(
            file = node(map, f, insights),
            imports = map.outgoing[path].orEmpty()
                .sortedWith(DefaultCodeMapManagerFileInvokeSuspendInlinedSortedByDescendingClosure2x1())
                .map(::edge),
            referencedBy = map.incoming[path].orEmpty()
                .sortedWith(DefaultCodeMapManagerFileInvokeSuspendInlinedSortedByDescendingClosure2x2())
                .map(::edge),
            symbols = if (f.language != null) workspace.outline(path) else emptyList(),
            tests = map.incoming[path].orEmpty()
                .filter { it.calls > 0 && map.files[it.from]?.category == "test" }
                .map { it.from },
            cluster = (f.cluster?.let { map.clusters[it] } ?: emptyList()) - path,
            layer = map.layers().firstOrNull { it.id == layer },
        )
    }

    // Tries the forward chain first, then the reverse one with from and to swapped, and finally
    // answers with empty lists and a note.
    override suspend fun path(from: String, to: String): MapPathResponse? = withContext(Dispatchers.IO) {
        val map = current()
        // A forward chain returns at once; its edges come from hops over the same file list.
        map.path(from, to)?.let { return@withContext MapPathResponse(from, to, it, hops(map, it)) }
        // No forward chain: report the reverse one, if any.
        map.path(to, from)?.let { back ->
            return@withContext MapPathResponse(
                from = to,
                to = from,
                files = back,
                edges = hops(map, back),
                note = "${from.substringAfterLast('/')} does not reach " +
                    "${to.substringAfterLast('/')}; this is the way back.",
            )
        }
        // Reached only when neither direction has a chain.
        MapPathResponse(from, to, emptyList(), emptyList(), "No chain of calls joins these two files either way.")
    }

    // Pairs consecutive files, so [a, b, c] yields (a, b) and (b, c), and takes the first outgoing
    // link from each to the next. A pair with no such link is skipped, which can leave fewer edges
    // than pairs.
    private fun hops(map: CodeMap, files: List<String>): List<MapEdge> = files.zipWithNext()
        .mapNotNull { (a, b) -> map.outgoing[a]?.firstOrNull { it.to == b }?.let(::edge) }

    // Prefers a stored AI tour and falls back to a tour built from the map.
    override suspend fun tour(): MapTourResponse = withContext(Dispatchers.IO) {
        val map = current()
        // A stored tour is used only if at least three of its steps still point at known files.
        store.document(map.root, "tour")?.let { stored ->
            runCatching {
                // A body that does not parse becomes an empty list, which then fails the
                // three-step check and falls through to the built tour.
                Json.mapper.readValue(stored.body, Array<MapTourStep>::class.java).toList()
            }.getOrDefault(emptyList())
                .mapNotNull { step ->
                    val files = step.files.filter { map.files.containsKey(it) }
                    // Drops files no longer on the map and drops steps left with no files; each
                    // kept step is anchored on its first remaining file.
                    if (files.isEmpty()) null else step.copy(files = files, anchorFile = files.first())
                }
                .takeIf { it.size >= 3 }
                ?.let {
                    // stale compares the stored fingerprint with tourFingerprint of the current
                    // map, so the tour is still shown while marked stale.
                    return@withContext MapTourResponse(
                        steps = it,
                        source = "ai",
                        model = stored.model,
                        stale = stored.fingerprint != tourFingerprint(map),
                    )
                }
        }
        // Used when no tour is stored or fewer than three of its steps survive.
        MapTour.build(map)
    }

    // These three calls delegate to the explanation run, which also produces explainChanges.
    override suspend fun explainStatus(): ExplainStatusResponse = explanation.status()

    override suspend fun explain(): ExplainStatusResponse = explanation.start()

    override fun stopExplaining(): ExplainStatusResponse = explanation.stop()

    /**
     * Insight search over the stored insights. The index is built once per stored insights map and
     * reused while the store hands back the same map. The build and each query run on the IO
     * dispatcher, off whatever thread called in.
     */
    override suspend fun search(query: String, limit: Int): List<MapSearchHit> {
        // runInterruptible runs the blocking store read and index build on IO and lets
        // cancellation interrupt them. The cache is matched by identity (===), so an equal but new
        // insights map from the store triggers a fresh index build.
        return runInterruptible(Dispatchers.IO) {
            val insights = store.insights(root())
            val search = searchCache?.takeIf { it.first === insights }?.second
                ?: InsightSearch(insights.values).also { searchCache = insights to it }
            search.search(query, limit)
        }
    }

    // ---- Domains and feature flows ----

    override suspend fun domains(): DomainMapResponse = withContext(Dispatchers.IO) {
        // Reads the stored domain document and judges each flow's freshness against the current
        // map.
        val map = current()
        // With no stored document, the answer is an empty domain list and a message rather than an
        // error.
        val doc = store.document(map.root, "domains") ?: return@withContext DomainMapResponse(
            domains = emptyList(),
            message = listOf("Domains are not mapped yet. Map the domains asks your AI model once."),
        )
        // A body that cannot be read gives a message telling the user to map the domains again.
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
                    // A file removed from the map has a null hash, which never equals the stored
                    // one: recorded {a.kt=h1} is stale when a.kt now has hash h2 or is gone, and
                    // also when the entry function is gone.
                    val stale = walkedFiles.any { (path, hash) -> map.files[path]?.hash != hash } ||
                        !map.functions.containsKey(flow.entryId)
                    // Keep only the steps whose functions still resolve.
                    val steps = flow.steps.filter { map.functions.containsKey(it.symbolId) }
                    // Steps whose function no longer resolves are dropped, while the flow itself
                    // is kept and flagged.
                    flow.copy(steps = steps, stale = stale)
                },
            )
        }
        // The whole map is stale when any flow in any domain is stale.
        DomainMapResponse(
            domains = domains,
            source = "ai",
            model = doc.model,
            stale = domains.any { d -> d.flows.any { it.stale } },
            generatedAt = parsed.generatedAt,
        )
    }

    // Requires an available model, asks the mapper for domains, stores them with the files each
    // flow was read through, then re-reads them through domains().
    override suspend fun mapDomains(): DomainMapResponse = withContext(Dispatchers.IO) {
        val ai = models?.takeIf { it.settings.available }
            ?: throw AiFailure("AI_OFF", "Set up AI in Settings to map the domains.")
        val map = current()
        val mapper = DomainMapper(ai, workspace)
        val insights = store.insights(map.root)
        val (domains, candidates) = mapper.map(map, insights)
        // No candidates means there were no entry functions to follow, so the model's answer is
        // discarded and nothing is stored.
        if (candidates.isEmpty()) {
            return@withContext DomainMapResponse(
                domains = emptyList(),
                message = listOf("No entry functions with calls to follow. Domains start from entry points the index finds."),
            )
        }
        // An empty domain list means nothing in the answer checked out, so nothing is stored and
        // the earlier document stays.
        if (domains.isEmpty()) {
            return@withContext DomainMapResponse(
                domains = emptyList(),
                message = listOf("The model's answer did not check out against the code, so nothing was kept. Try again."),
            )
        }
        // Records, per candidate key, each walked file's current hash, with an empty string for a
        // file without one; domains() later compares these hashes.
        val flowFiles = candidates.associate { c ->
            c.key to c.files.associateWith { map.files[it]?.hash.orEmpty() }
        }
        // The fingerprint is the SHA of the recorded file hashes' string form, stored beside the
        // body and the model that wrote it.
        store.putDocument(
            map.root,
            "domains",
            Keys.sha(flowFiles.toString()),
            Json.write(DomainDocument(domains, flowFiles, Instant.now().toString())),
            ai.settings.model,
        )
        // Returns through domains() so a fresh map gets the same step filtering and staleness
        // marks as a stored one.
        domains()
    }

    // Composes the start page: the root overview and its state, kept and derived knowledge
    // entries, and the knowledge state.
    override suspend fun start(): StartHereResponse {
        // Both calls switch to IO on their own, so they run before this method's own IO block.
        val map = current(); val domains = domains()
        return withContext(Dispatchers.IO) {
            val s = models?.settings
            val ai = s?.available == true
            val overview = store.summary(map.root, "", true)
            // "ready" when a non-empty root overview matches the current root fingerprint and
            // "stale" when it does not; with no usable overview, "none" when a model is available
            // and "off" otherwise.
            val overviewState = when {
                overview != null && !overview.empty ->
                    if (overview.hash == FolderInspector.fingerprint(map, "")) "ready" else "stale"
                ai -> "none"; else -> "off"
            }
            // With no knowledge files, the persisted list is empty.
            val persisted = knowledge?.read(map.root).orEmpty()
            val insights = store.insights(map.root)
            // Hidden ids only filter the derived entries; persisted entries, including hidden
            // ones, are passed on as they are.
            val hidden = persisted.filter { it.hidden }.map { it.id }.toSet()
            // Ids of the flows marked stale, handed to the harvest.
            val staleFlows = domains.domains.flatMap { it.flows }
                .filter { it.stale }.map { it.id }.toSet()
            // Derives entries from the map and domains, with stale flow ids telling the harvest
            // which flows are out of date.
            val derived = Harvest.entries(map, domains.domains, staleFlows)
                .filter { it.id !in hidden }
            // Persisted entries come before derived ones. summaryOf gives a folder summary's first
            // statement, and insightOf gives a file's stored insight or, failing that, its
            // summary's first statement, with an empty string when neither exists.
            StartPage.compose(
                map = map,
                about = overview?.takeUnless { it.empty },
                aboutState = overviewState,
                entries = persisted + derived,
                summaryOf = { store.summary(map.root, it, true)?.what?.firstOrNull()?.text.orEmpty() },
                insightOf = { path ->
                    // Prefer the stored insight; else the first statement of the summary.
                    (insights[path]?.summary
                        ?: store.summary(map.root, path, false)?.what?.firstOrNull()?.text).orEmpty()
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
        // Reports knowledge as available only when a model is available and knowledge files exist.
        val s = models?.settings
        // Written entries leave out structural and hidden ones, so only these are counted as
        // stale.
        val written = persisted.filter { it.origin != "structural" && !it.hidden }
        val aiWritten = written.any { it.origin == "ai" }
        return KnowledgeState(
            available = s?.available == true && knowledge != null,
            model = s?.model,
            hasAiWritten = aiWritten,
            building = knowledgeBuild?.building == true,
            stale = written.count { Staleness.stale(map, it) },
            lastRun = knowledge?.lastLog(map.root),
            estInputTokens = ConceptWriter.INPUT_TOKENS,
            estOutputTokens = ConceptWriter.OUTPUT_TOKENS,
            estUsd = s?.let {
                // The cost is estimated with the full model name (light is false) and the fixed
                // token estimates; estUsd is null when there are no settings or when the estimator
                // returns null.
                estimate(
                    meterModel(it, false),
                    ConceptWriter.INPUT_TOKENS,
                    ConceptWriter.OUTPUT_TOKENS,
                    KNOWLEDGE_PURPOSES
                )
            },
            folderPath = knowledge?.folder(map.root)?.toString(),
            buildError = knowledgeBuild?.message(map.root)
        )
    }

    // Lets only one knowledge build run at a time: later callers await the one in flight, and
    // every waiter gets its result or its exception.
    override suspend fun buildKnowledge(): StartHereResponse {
        val live = knowledgeRun.get()
        if (live != null) {
            return live.await()
        }
        // The async is created lazy so that nothing runs until this caller has published it in
        // knowledgeRun.
        val run = scope.async(start = CoroutineStart.LAZY) {
            buildKnowledgeNow()
        }
        // Another caller started a build first: wait on that one instead.
        if (!knowledgeRun.compareAndSet(null, run)) {
            // When the winner has already finished and cleared the slot, the current start page is
            // returned instead.
            return knowledgeRun.get()?.await() ?: start()
        }
        // The clear compares against this run, so a newer build stored later is not wiped.
        run.invokeOnCompletion { knowledgeRun.compareAndSet(run, null) }
        // Started only after it is published and its clean-up handler is attached.
        run.start()
        return run.await()
    }
    // Checks for an available model first and for knowledge support second, so with neither, the
    // AI_OFF error is the one reported.
    private suspend fun buildKnowledgeNow(): StartHereResponse {
        val ai = models?.takeIf { m -> m.settings.available }
            ?: throw AiFailure("AI_OFF", "Set up AI in Settings to build the knowledge.")
        val logic = knowledgeBuild ?: throw WorkspaceException(404, "Knowledge is not kept here.")
        val map = current()
        // Loads the inputs the build needs on the IO dispatcher before the build runs.
        val (parts, insights) = withContext(Dispatchers.IO, DefaultCodeMapManagerBuildKnowledgeNowClosure2(map, this))
        // Runs the build against the map read above, then returns a freshly composed start page.
        logic.run(ai, map, parts, insights)
        return start()
    }
    /** Stops a running knowledge build. */
    override fun stopKnowledge() {
        // Has no effect when knowledge files were not given.
        knowledgeBuild?.stop()
    }
    override suspend fun hideEntry(id: String): StartHereResponse {
        // Fails with 404 when knowledge is not kept; the entry id must also appear on the current
        // start page.
        val files = knowledge ?: throw WorkspaceException(404, "Knowledge is not kept here.")
        val now = start()
        val entry = now.entries.find { e -> e.id == id }
            ?: throw WorkspaceException(404, "No entry $id")
        // Performs the hide on the IO dispatcher, then recomposes so the returned page reflects
        // it.
        withContext(Dispatchers.IO, DefaultCodeMapManagerHideEntryClosure2(now, files, id, entry))
        return start()
    }
    // The overview and health members below delegate unchanged to their services, including the
    // change counters they publish.
    override val overviewChanges: StateFlow<Long>
        get() = overviews.changes
    override suspend fun overview(): OverviewResponse = overviews.overview()
    override suspend fun explainOverview(part: String, fresh: Boolean): OverviewResponse =
        overviews.explain(part, fresh)
    override suspend fun overviewGuide(path: String): String? = overviews.guide(path)
    override suspend fun overviewPatterns(): List<OverviewPattern> = overviews.patterns()
    override suspend fun overviewPeople(): OverviewPeople? = overviews.people()
    override suspend fun health() = healths.health()
    override suspend fun refreshHealth() = healths.refresh()
    override suspend fun validateHealth(requests: List<HealthRulingRequest>): HealthValidated =
        healths.validate(requests)
    override suspend fun addHealthInput(text: String) = healths.addInput(text)
    override suspend fun removeHealthInput(id: String) = healths.removeInput(id)
    override val healthChanges: StateFlow<Long>
        get() = healths.changes
    override suspend fun rule(request: HealthRulingRequest) = healths.rule(request)

    override suspend fun impact(base: String?, head: String?): ImpactResponse? =
        withContext(Dispatchers.IO) {
            // A new Impact is built per call over the workspace and the optional review manager;
            // it reads the range from base to head on the current map.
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
        // The report is read each time the registry asks, so the counters show their values at
        // that moment.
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
        // Registers each helper's own cache; focus answers and suggestions also get the disk
        // cache, which may be null.
        focusAnswers.register(registry, disk)
        suggestions.register(registry, disk)
        descriptions.register(registry)
        healths.register(registry)
        overviews.register(registry)
    }

    override fun close() {
        // Stops the explanation and knowledge runs first, then cancels the shared scope that the
        // helpers were given at construction.
        explanation.close()
        knowledgeBuild?.stop()
        scope.cancel()
    }

    companion object {
        /**
         * TOUR and DOMAINS hold the same strings as the document names that tour() and domains()
         * read.
         */
        const val LAYERS = "layers"
        const val TOUR = "tour"
        const val DOMAINS = "domains"
        const val OVERVIEW = "overview"

        /**
         * Equal to the cache name that registerCaches uses.
         */
        const val MAP_CACHE = "Code map"

        /** The purposes the knowledge surfaces may be served by, in order. */
        private val KNOWLEDGE_PURPOSES = listOf("codemap-knowledge", "codemap-domains", "chat")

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
        sharedHistories = histories,
        estimate = estimate,
        knowledge = EntryFiles(dataDir.resolve("knowledge")),
    )
    }

    // The stored form of a domain map: the domains, a map from each flow id to the files it was
    // read through and their hashes at mapping time, and the time of writing as an Instant string;
    // every field has a default.
    data class DomainDocument(
        val domains: List<MapDomain> = emptyList(),
        val flowFiles: Map<String, Map<String, String>> = emptyMap(),
        val generatedAt: String = "",
    )
}
