package com.altatix.codemap.knowledge

import com.altatix.ai.AiModels
import com.altatix.codemap.CodeMap
import com.altatix.codemap.StoredInsight
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Builds a repository's knowledge entries from its code map, one build at a time, and lets a
 * running build be stopped.
 */
class KnowledgeBuild(
    private val workspace: WorkspaceManager,
    private val files: EntryFiles,
    internal val notifier: Notifier,
) {
    // Held for as long as a build runs.
    private val running = Mutex()
    private val job = AtomicReference<Job?>(null)

    /**
     * Why the last build of a repository kept nothing, keyed by the repository root.
     */
    private val messages = ConcurrentHashMap<String, String>()

    val building: Boolean
        get() = running.isLocked

    /** Why this repository's last build kept nothing, or null when there is nothing to say. */
    fun message(root: String): String? = messages[root]

    /**
     * Write each of [insights] into the concept it documents. [parts] are the part records this
     * map needs documenting as parts.
     *
     * Fails with a 409 when a build is already running, and with "Stopped." when the build was
     * cancelled through [stop].
     */
    suspend fun run(
        models: AiModels,
        map: CodeMap,
        parts: List<ConceptWriter.Part>,
        insights: Map<String, StoredInsight>,
    ): Int {
        // Fails at once rather than waiting, so a second request never queues behind a running
        // build.
        if (!running.tryLock()) {
            throw WorkspaceException(409, "The knowledge is already being built.")
        }
        messages.remove(map.root)
        try {
            return coroutineScope {
                val work = async(block = KnowledgeBuildRunWorkClosure2x1(this@KnowledgeBuild, map, models, parts, insights))
                // Published so stop can cancel it from another caller.
                job.set(work)
                try {
                    work.await()
                } finally {
                    // Clears the job only if it still refers to this build, so stop never cancels
                    // a job it no longer owns.
                    job.compareAndSet(work, null)
                }
            }
        } catch (e: CancellationException) {
            // A cancelled caller stays cancelled; only a build stopped by [stop] becomes an answer.
            currentCoroutineContext().ensureActive()
            // Reached only when the caller is still active, so the cancellation came from stop
            // cancelling the build job; a cancelled caller rethrows at ensureActive instead.
            throw WorkspaceException(409, "Stopped.")
        } finally {
            // Released on every path, so building turns false even after a failure.
            running.unlock()
        }
    }

    /** Cancel whatever is building. */
    fun stop() {
        // Does nothing when no build is running.
        job.get()?.cancel()
    }

    internal suspend fun build(
        models: AiModels,
        map: CodeMap,
        parts: List<ConceptWriter.Part>,
        insights: Map<String, StoredInsight>,
    ): Int {
        val links = workspace.typeLinks()

        val edges = withContext(Dispatchers.IO) { workspace.graph().edges }
        val writer = ConceptWriter(models) { String(workspace.file(it), Charsets.UTF_8) }
        val candidates = writer.candidates(map, links) { workspace.outline(it) }

        // How many distinct linked types the candidates leave uncovered.
        val floored = (links.mapNotNull { it.toId }.distinct().size - candidates.size).coerceAtLeast(0)

        val footprints = Footprints(map, links, edges)

        val written = writer.write(map, candidates, parts, insights, footprints, floored)

        // With nothing written, no files are touched, and the message stays until the next build
        // of this root.
        if (written.isEmpty()) {
            messages[map.root] = "Nothing the model wrote checked out against the code, so nothing was kept. Try again."
            return 0
        }
        messages.remove(map.root)

        /*
         * Merged with what is already on disk: entries that are not replaceable, or hidden, are
         * kept as they are, and visible "read" entries are merged into what the model wrote.
         */
        withContext(Dispatchers.IO) {
            val existing = files.read(map.root)
            val read = existing
                .filter { it.origin == "read" && !it.hidden }
                .associateBy { it.id }
            // Read ids are left out here because they are merged into fresh entries or indexed
            // separately.
            val kept = existing.filter {
                (!EntryOrigin.replaceable(it.origin) || it.hidden) && it.id !in read
            }

            // Written entries never replace kept ones; those under a "read" id are merged with it.
            val keptIds = kept.map { it.id }.toSet()
            // For written ids a, b and c, with b kept and c a visible "read" entry, fresh holds a
            // and c merged with the read entry.
            val fresh = written
                .filter { it.id !in keptIds }
                .map { doc -> read[doc.id]?.let { ReadEntries.merged(doc, it) } ?: doc }
            val freshIds = fresh.map { it.id }.toSet()

            // Replaceable, visible entries this build did not write again are deleted.
            existing
                .filter { EntryOrigin.replaceable(it.origin) && !it.hidden && it.id !in freshIds }
                .forEach { files.delete(map.root, it.id) }

            fresh.forEach { files.write(map.root, it) }
            files.seedSchema(map.root)

            // The index lists kept entries, "read" entries not written again, and the fresh ones.
            files.writeIndex(map.root, kept + read.values.filter { it.id !in freshIds } + fresh)
            files.log(
                map.root,
                "build",
                EntryKind.ALL.mapNotNull { kind ->
                    val count = fresh.count { it.kind == kind }
                    // Kinds with no fresh entries are left out of the log line.
                    if (count > 0) "$count ${kind}s" else null
                }.joinToString(", ") + " · ${models.settings.model}",
            )
        }
        // Counts everything the model wrote, including entries skipped because a kept entry has
        // the same id.
        return written.size
    }
}
