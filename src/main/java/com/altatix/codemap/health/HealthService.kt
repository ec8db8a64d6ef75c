/*
 * Serves the Health tab for the open folder and holds it at three levels: the last answer in
 * memory, one build kept under a key, and a copy saved in the store. A read through health() tries
 * memory, then the saved copy, and builds only when neither fits. Every build, and every change to
 * rulings or inputs, goes through computed(), which holds a mutex, saves the result, updates the
 * last answer and then bumps the revision flow. Rulings and free-text inputs are written to the
 * store first, and the tab is built again from them afterwards.
 */
package com.altatix.codemap.health

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.client.Json
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthInput
import com.altatix.client.response.HealthResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapStore
import com.altatix.codemap.health.findings.CodeFindings
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.overview.OverviewService
import com.altatix.codemap.overview.WorkflowReader
import com.altatix.codemap.overview.fact.ReadFolder
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.v1.core.statements.InsertStatement

/**
 * Builds the Health tab and keeps it: the last answer in memory, the built tab by its key, and a
 * saved copy in the store.
 */
class HealthService(
    private val workspace: WorkspaceManager,
    private val store: CodeMapStore,
    private val overviews: OverviewService,
    private val currentMap: suspend () -> CodeMap,
) {
    /**
     * Per-file findings are kept here across builds, so a file whose content has not changed is
     * not scanned again.
     */
    private val findings = CodeFindings()
    /**
     * The key of the kept build paired with its result; computed() reuses the result only when a
     * new key matches this one.
     */
    private val kept = AtomicReference<Pair<String, HealthResponse>?>(null)
    private val last = AtomicReference<HealthResponse?>(null)
    private val revision = MutableStateFlow(0L)
    private val building = Mutex()
    /**
     * Counts answers served from memory, the saved copy or the kept build; builds counts the real
     * rebuilds and is reported as the misses.
     */
    private val hits = AtomicLong()
    private val builds = AtomicLong()

    /** Bumps whenever the Health tab has been built. */
    val changes: StateFlow<Long>
        get() = revision

    /**
     * Adds both caches to the registry; each gets a report lambda and a clear lambda.
     */
    fun register(registry: CacheRegistry) {
        registry.register(
            TAB_CACHE,
            {
                // The tab cache reports 1 entry while a build is kept and 0 otherwise.
                CacheReport(
                    TAB_CACHE,
                    "memory",
                    if (kept.get() == null) 0L else 1L,
                    hits = hits.get(),
                    misses = builds.get(),
                    note = "1 entry · by the map, the folder as read, the branch's head and the rulings",
                )
            },
            {
                // Clearing drops only the in-memory copies; the saved document stays, so the next
                // health() call can still be served from the store.
                kept.set(null)
                last.set(null)
            },
        )
        // The findings cache reports the size and counters that CodeFindings keeps itself.
        registry.register(
            WEED_CACHE,
            {
                CacheReport(
                    WEED_CACHE,
                    "memory",
                    findings.size.toLong(),
                    hits = findings.answered,
                    misses = findings.read,
                    note = "1 entry per file on the map · by its content hash; the data-flow scan by the set of files",
                )
            },
            { findings.clear() },
        )
    }

    /**
     * The Health tab: the last answer for this folder, else the saved copy, else a fresh build.
     * The answer is marked stale when the workspace snapshot has moved on since it was built.
     */
    suspend fun health(): HealthResponse {
        // With no folder open, the call fails with a 404 before any cache is read.
        val root = workspace.root?.toString() ?: throw WorkspaceException(404, "No folder open")
        val now = workspace.status().snapshot

        // The last answer counts only if it was built for this same root, so answers built for
        // another folder are passed over.
        last.get()?.takeIf { it.root == root }?.let {
            hits.incrementAndGet()
            // For example, an answer built at snapshot "a" is marked stale once the status reports
            // "b"; a null snapshot never marks it stale.
            return it.copy(stale = now != null && now != it.snapshot)
        }

        // A saved body that cannot be parsed counts as missing, which leads to a fresh build.
        val saved = runInterruptible(Dispatchers.IO) {
            store.document(root, KIND)?.let { runCatching { Json.read<HealthResponse>(it.body) }.getOrNull() }
        }
        // Only a copy saved with the current formula is served.
        if (saved != null && saved.formula == HealthScore.FORMULA) {
            // This fills memory only if nothing was set meanwhile, so a build that finished in the
            // meantime is not overwritten by the older saved copy.
            last.compareAndSet(null, saved)
            hits.incrementAndGet()
            return saved.copy(stale = now != null && now != saved.snapshot)
        }

        return computed()
    }

    /** Builds the tab again, ignoring the kept build. */
    suspend fun refresh(): HealthResponse = computed(true)

    /**
     * Reads every input outside the lock, builds or reuses the tab inside it, saves it, then bumps
     * the revision; force skips reuse of the kept build.
     */
    private suspend fun computed(force: Boolean = false): HealthResponse {
        val started = System.currentTimeMillis()
        val map = currentMap()
        // The folder as read and its apps; the read object's identity also goes into the reuse key
        // below.
        val (read, apps) = overviews.folderAndApps(map)
        val root = workspace.index.root
        // Files are read from the index root when there is one; with no root, each read gives an
        // empty string.
        val folder = ReadFolder(read.files, read.left) { path ->
            root?.let { Files.readString(it.resolve(path)) } ?: ""
        }
        val history = overviews.history(map, HISTORY_DAYS)
        val rulings = runInterruptible(Dispatchers.IO) { store.rulings(map.root) }

        // Time spent gathering inputs, reported later as the duration of the projects step.
        val readMillis = System.currentTimeMillis() - started
        // The build is reused while the map, the folder as read, the branch head and the rulings stay the same.
        val key = Keys.sha(
            "${map.root}@${map.version}|${System.identityHashCode(read)}|${history?.head}|" +
                rulings.values.sortedWith(HealthServiceComputedInlinedSortedByClosure())
                    .joinToString { "${it.card}:${it.verdict}:${it.at}" },
        )

        // The mutex serialises builds, so two callers never build at once and the second can reuse
        // the first build's key.
        val answer = building.withLock {
            val same = kept.get()?.takeIf { !force && it.first == key }?.second
            val built = same?.also { hits.incrementAndGet() }
                ?: run {
                    // Only a real rebuild counts as a miss; a reused build counts as a hit.
                    builds.incrementAndGet()
                    val index = workspace.index
                    val analysing = System.currentTimeMillis()
                    val found = findings.find(map, index.root) { path ->
                        String(index.file(path, false), Charsets.UTF_8)
                    }
                    val analysed = System.currentTimeMillis()
                    // The whole build runs on the IO dispatcher and can be interrupted; its result
                    // is kept under the key before the steps are returned.
                    runInterruptible(Dispatchers.IO) {
                        val runs = WorkflowReader(folder.files, apps, HealthServiceComputedAnswerBuiltRunsClosure1x2x1(folder)).runs()
                        val ciRead = System.currentTimeMillis()
                        val builder = HealthBuilder(map, folder, apps, runs, history, found.findings, rulings)
                        val health = builder.build()
                        val done = System.currentTimeMillis()
                        // Each step's time is the gap between two timestamps: analysis runs from
                        // analysing to analysed, CI from analysed to ciRead, and judging from
                        // ciRead to done.
                        health.copy(
                            steps = listOf(
                                HealthSteps.projects(builder.projects, readMillis),
                                HealthSteps.ci(runs, ciRead - analysed),
                                HealthSteps.analysis(found, analysed - analysing),
                                HealthSteps.judged(health, done - ciRead),
                                HealthSteps.rulings(health, AI_SCAN),
                                HealthSteps.score(health),
                            ),
                        )
                    }.also { kept.set(key to it) }
                }

            // A reused build still gets a fresh time and a fresh list of inputs, so inputs added
            // since the last build show up without a full rebuild.
            val now = built.copy(
                computedAt = System.currentTimeMillis(),
                inputs = runInterruptible(Dispatchers.IO) { inputs(map.root) },
            )
            // Every call saves the document under the key, including calls that reused the kept
            // build.
            runInterruptible(Dispatchers.IO) {
                store.putDocument(map.root, KIND, key, Json.write(now), "code")
            }
            last.set(now)
            now
        }
        // The revision is bumped after the lock is released, once per call.
        revision.update { it + 1 }
        return answer
    }

    /** Rules on a card (or clears its ruling), then builds the tab again. */
    suspend fun rule(request: HealthRulingRequest): HealthResponse {
        // "clear" is accepted on top of the stored verdicts and removes the ruling instead of
        // storing one.
        val verdict = request.verdict
        if (verdict != "clear" && verdict !in Rulings.VERDICTS) {
            throw WorkspaceException(400, "verdict is one of ${(Rulings.VERDICTS + "clear").joinToString()}")
        }
        val map = currentMap()
        // Clearing does not check that the card is still on the tab.
        if (verdict == "clear") {
            runInterruptible(Dispatchers.IO) { store.deleteRuling(map.root, request.card) }
            return computed()
        }
        // The card is looked up among the cards as judged before rulings apply, so a card that is
        // already ruled can still be ruled again.
        val card = judged(map).firstOrNull { it.id == request.card }
            ?: throw WorkspaceException(404, "That card is not on the Health tab.")
        // A person's ruling is recorded under the user.name system property.
        val ruling = stored(card, request, System.getProperty("user.name"), map)
        runInterruptible(Dispatchers.IO) { store.putRuling(map.root, ruling) }
        return computed()
    }

    /**
     * Rulings from the AI scan. A card a person has already ruled on is skipped, as is one the
     * tab does not show.
     */
    suspend fun validate(requests: List<HealthRulingRequest>): HealthValidated {
        val map = currentMap()
        val cards = judged(map).associateBy { it.id }
        val rulings = runInterruptible(Dispatchers.IO) { store.rulings(map.root) }
        val skipped = ArrayList<String>()

        val kept = requests.mapNotNull { request ->
            val card = cards[request.card]
            // A ruling made by the AI scan does not block a new one; only a ruling by someone else
            // counts.
            val theirs = rulings[request.card]?.takeIf { it.by != AI_SCAN }
            when {
                card == null -> {
                    skipped += "${request.card}: no such card"
                    null
                }
                theirs != null -> {
                    skipped += "${request.card}: the person ruled it ${theirs.verdict}"
                    null
                }
                // A clear is applied at once and is not counted as kept or skipped.
                request.verdict == "clear" -> {
                    runInterruptible(Dispatchers.IO) { store.deleteRuling(map.root, card.id) }
                    null
                }
                else -> runCatching { stored(card, request, AI_SCAN, map) }
                    .getOrElse {
                        skipped += "${request.card}: ${it.message}"
                        null
                    }
            }
        }

        // All accepted rulings are written together after the checks, and then the tab is built
        // once.
        runInterruptible(Dispatchers.IO) {
            kept.forEach {
                store.putRuling(map.root, it)
            }
        }
        val rebuilt = computed()
        return HealthValidated(rebuilt, kept.size, skipped)
    }

    /** One thing the scan missed, in the editor's own words. */
    suspend fun addInput(text: String): HealthResponse {
        // Blank or whitespace-only text is refused with a 400.
        val said = text.trim().takeIf { it.isNotEmpty() }
            ?: throw WorkspaceException(400, "Say what the scan missed.")
        val root = currentMap().root
        // One edit of the list at a time, so that two at once both land.
        runInterruptible(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // The list is read and rewritten under this instance's lock; without it, two adds at
            // the same time could each write a list that is missing the other's entry.
            synchronized(this) {
                writeInputs(
                    root,
                    inputs(root) + HealthInput(Keys.sha("$said\n$now").take(INPUT_ID), said, now, System.getProperty("user.name")),
                )
            }
        }
        return computed()
    }

    /**
     * Removes the input with this id; an unknown id writes the list back unchanged and still
     * rebuilds the tab.
     */
    suspend fun removeInput(id: String): HealthResponse {
        val root = currentMap().root
        runInterruptible(Dispatchers.IO) {
            synchronized(this) { writeInputs(root, inputs(root).filter { it.id != id }) }
        }
        return computed()
    }

    /**
     * A missing or unparsable inputs document reads as an empty list.
     */
    private fun inputs(root: String): List<HealthInput> =
        store.document(root, INPUTS)?.let {
            runCatching { Json.read<Array<HealthInput>>(it.body).toList() }.getOrNull()
        } ?: emptyList()

    private fun writeInputs(root: String, inputs: List<HealthInput>): InsertStatement<Number> =
        store.putDocument(root, INPUTS, "", Json.write(inputs), "person")

    /** The cards as judged, without any rulings applied. */
    private suspend fun judged(map: CodeMap): List<HealthCard> {
        // Builds the same inputs computed() uses, but with no rulings and without the kept build,
        // the lock or the store.
        val (folder, apps) = overviews.folderAndApps(map)
        val history = overviews.history(map, HISTORY_DAYS)
        val index = workspace.index
        val hits = findings.find(map, index.root) { path ->
            String(index.file(path, false), Charsets.UTF_8)
        }.findings
        return runInterruptible(Dispatchers.IO) {
            HealthBuilder(
                map,
                folder,
                apps,
                WorkflowReader(folder.files, apps, HealthServiceJudgedClosure2x1(folder)).runs(),
                history,
                hits,
                emptyMap(),
            ).judged()
        }
    }

    /**
     * Checks a ruling request and turns it into the record to store; every failure here is a 400.
     */
    private suspend fun stored(card: HealthCard, request: HealthRulingRequest, by: String, map: CodeMap): StoredRuling {
        if (request.verdict !in Rulings.VERDICTS) {
            throw WorkspaceException(400, "verdict is one of ${(Rulings.VERDICTS + "clear").joinToString()}")
        }
        // For example, " ./src/a.kt " becomes "src/a.kt"; a blank path becomes null.
        val file = request.file?.trim()?.removePrefix("./")?.takeIf { it.isNotEmpty() }
        // "another-way" must name the file that does the work instead.
        if (request.verdict == "another-way" && file == null) {
            throw WorkspaceException(400, "Say which file does it instead.")
        }
        // A named file must belong to the folder as read for this map.
        if (file != null && !overviews.folderAndApps(map).first.has(file)) {
            throw WorkspaceException(400, "$file is not a file of this folder.")
        }
        return StoredRuling(
            card.id,
            request.verdict,
            request.note?.trim()?.takeIf { it.isNotEmpty() },
            file,
            request.line?.takeIf { it > 0 },
            Rulings.evidence(card),
            by,
            System.currentTimeMillis(),
        )
    }

    companion object {
        const val AI_SCAN = "AI scan"
        private const val INPUTS = "health-inputs"
        /**
         * Length of the hash prefix used as an input's id.
         */
        private const val INPUT_ID = 12
        private const val KIND = "health"
        const val TAB_CACHE = "Health"
        const val WEED_CACHE = "Health · findings"
        /**
         * Days of history passed to overviews.history for both building and judging.
         */
        private const val HISTORY_DAYS = 180L
    }
}
