package com.altatix.codemap

import com.altatix.client.response.FlowEntry
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.conflate

/**
 * Builds the code map on demand and shares the result.
 *
 * At most one build runs at a time; a caller asking for the key that is
 * already being built waits for that build instead of starting another.
 */
class MapBuilds(
    private val scope: CoroutineScope,
    internal val workspace: WorkspaceManager,
    internal val store: CodeMapStore,
    internal val entries: suspend () -> List<FlowEntry>,
) {
    private val latest = AtomicReference<Built?>(null)
    private val building = AtomicReference<Building?>(null)
    private val following = AtomicReference<Job?>(null)
    private val built = AtomicLong()
    private val given = AtomicLong()
    private val failed = AtomicLong()

    val builds: Long get() = built.get()
    val hits: Long get() = given.get()
    val failures: Long get() = failed.get()
    /**
     * Only the latest map is kept, so this is 0 or 1.
     */
    val size: Long get() = if (latest.get() == null) 0L else 1L

    /**
     * The map, and whether a newer one is being built.
     *
     * A map for the current key is returned as is. A map for the same root but
     * an older key is returned right away while the new one is built; a map for
     * another root is not used, and the new build is awaited instead.
     */
    suspend fun shown(): Shown {
        val key = key()
        val kept = latest.get()
        if (kept != null && kept.key == key) {
            given.incrementAndGet()
            return Shown(kept.map, rebuilding = false)
        }

        val replacing = build(key)
        // An older map for the same root still counts as a hit.
        if (kept != null && kept.key.root == key.root) {
            given.incrementAndGet()

            // The new build may already have stored its map, so it is read again before falling
            // back to the older one.
            val now = latest.get()
            return if (now != null && now.key == key) {
                Shown(now.map, rebuilding = false)
            } else {
                Shown(kept.map, rebuilding = true)
            }
        }

        return Shown(replacing.await(), rebuilding = false)
    }

    class Shown(val map: CodeMap, val rebuilding: Boolean)

    /**
     * Build if needed, and wait for the map.
     */
    suspend fun current(): CodeMap {
        val key = key()
        val kept = latest.get()
        if (kept != null && kept.key == key) {
            given.incrementAndGet()
            return kept.map
        }

        return build(key).await()
    }

    /**
     * Keep the map in step with the workspace statuses.
     *
     * Only the first call starts following; later calls do nothing.
     */
    fun follow() {
        // Started lazily so a job that loses the race below is cancelled without ever collecting.
        val task = scope.launch(start = CoroutineStart.LAZY) {
            // conflate lets a slow collector skip to the newest status instead of handling each
            // one.
            workspace.statuses().conflate().collect(FollowCollector(this, this@MapBuilds))
        }

        if (following.compareAndSet(null, task)) {
            task.start()
        } else {
            task.cancel()
        }
    }

    /** Forget the built and the building map, so the next request starts from nothing. */
    fun clear() {
        latest.set(null)
        building.set(null)
    }

    internal suspend fun key(): Key {
        val root = workspace.root?.toString() ?: throw WorkspaceException(404, "No folder open")
        val snapshot = workspace.status().snapshot
        val layers = runInterruptible(Dispatchers.IO) { store.document(root, "layers") }

        // layers is null when there is no layers document; a change to its updatedAt gives a new
        // key.
        return Key(root, snapshot, layers?.let { it.updatedAt.toString() })
    }

    /** Only one build runs per key, whoever asks. */
    internal fun build(key: Key): Deferred<CodeMap> {
        // A lost race on building only discards a deferred that never ran, then the loop retries
        // against whatever build is now registered.
        while (true) {
            val current = building.get()
            if (current != null && current.key == key) return current.map

            lateinit var mine: Building

            // Started lazily so that mine is assigned before the body runs and reads it.
            val deferred = scope.async(start = CoroutineStart.LAZY) {
                val map = try {
                    make(key, latest.get()?.map)
                } catch (error: Throwable) {
                    // Clears the slot only if it still holds this build, so a newer build
                    // registered meanwhile is kept.
                    building.compareAndSet(mine, null)
                    // Cancellation is not counted as a failure.
                    if (error !is CancellationException) failed.incrementAndGet()
                    throw error
                }

                built.incrementAndGet()
                // The map is kept only if this build is still the registered one; after clear() or
                // a replacement, its waiters still get the map, but it is not stored.
                if (building.get() === mine) latest.set(Built(key, map))

                map
            }

            mine = Building(key, deferred)
            if (building.compareAndSet(current, mine)) {
                deferred.start()
                return deferred
            }

            deferred.cancel()
        }
    }

    /**
     * Any failing part cancels the others and fails the whole build.
     */
    private suspend fun make(key: Key, previous: CodeMap?): CodeMap = coroutineScope {
        val namedAsync = async(Dispatchers.IO, block = MapBuildsMakeNamedClosure2x1(this@MapBuilds, key))
        val flowsAsync = async(block = MapBuildsMakeFlowsClosure2x1(this@MapBuilds))

        val mapFiles = async(block = MapBuildsMakeFilesClosure2x1(this@MapBuilds))
        val treeAsync = async(block = MapBuildsMakeTreeClosure2x1(this@MapBuilds))
        val referencesAsync = async(block = MapBuildsMakeReferencesClosure2x1(this@MapBuilds))

        val graph = workspace.graph()
        val files = mapFiles.await()
        val tree = treeAsync.await()
        val flows = flowsAsync.await()
        val named = namedAsync.await()
        val references = referencesAsync.await()

        CodeMap.build(
            key.root, key.snapshot, files, tree,
            graph, flows, named, references, previous,
        )
    }

    private class Built(val key: Key, val map: CodeMap)
    private class Building(val key: Key, val map: Deferred<CodeMap>)

    data class Key(val root: String, val snapshot: String?, val layers: String?)

    private companion object {
        @Deprecated("Deprecated.")
        const val READY = "ready"
    }
}
