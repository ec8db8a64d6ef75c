package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.codemap.inspect.FolderInspector
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Writes the summaries behind a map's page views, one at a time: a second request
 * waits here for the first to finish.
 */
internal class PageSummaries(
    internal val workspace: WorkspaceManager,
    internal val store: CodeMapStore,
    internal val notifier: Notifier,
) {
    private val summarizing = Mutex()

    // Which page the client is waiting on now. The mutex answers arrival order, not
    // request order, so a queued write for a page that is no longer wanted gives up.
    private val wanted = AtomicReference<String?>(null)

    // The page being written now, with the job writing it, so stop() can cancel it
    // while it is running.
    private val writing = AtomicReference<Pair<String, Job>?>(null)

    suspend fun write(
        models: AiModels,
        map: CodeMap,
        at: String,
        folder: Boolean,
        file: MapFile?,
    ): Boolean {
        val key = key(at, folder)
        // Set before taking the lock, so a newer request makes any write still queued behind the
        // mutex give up at the check below.
        wanted.set(key)
        return summarizing.withLock {
            if (wanted.get() != key) throw WorkspaceException(409, "Another page was opened since.")
            val hash = if (file != null) file.hash ?: "" else FolderInspector.fingerprint(map, at)
            val stored = withContext(Dispatchers.IO) { store.summary(map.root, at, folder) }
            // The model is called only when no summary is stored or its hash no longer matches.
            // Otherwise the stored summary is kept and the result is true.
            if (stored == null || stored.hash != hash) {
                // A path without a last segment is labelled as the module itself.
                val label = at.substringAfterLast('/').ifEmpty { map.moduleLabel("") }
                val written = try {
                    coroutineScope {
                        val job = async(
                            block = PageSummariesWriteWrittenJobClosure2x1x1(
                                this@PageSummaries, label, map, models, file, at, hash,
                            ),
                        )
                        // Published only after the job starts, so stop() can cancel it.
                        writing.set(key to job)
                        try {
                            job.await()
                        } finally {
                            // Clears the slot only while it still holds this page's key, and never
                            // a pair set for another page.
                            writing.compareAndSet(writing.get()?.takeIf { it.first == key }, null)
                        }
                    }
                } catch (e: CancellationException) {
                    // The job was cancelled by stop(); rethrows instead when the caller
                    // itself was cancelled.
                    currentCoroutineContext().ensureActive()
                    throw WorkspaceException(409, "Stopped.")
                }
                // Nothing could be written for this page: report it as unreadable.
                if (written == null) return@withLock false
                withContext(Dispatchers.IO) { store.putSummary(map.root, written) }
            }
            true
        }
    }

    /**
     * Stops writing the given page, whether it is still queued or already running.
     */
    fun stop(at: String, folder: Boolean) {
        val key = key(at, folder)
        // Clears only if this page is still the wanted one, so a later page's request stays
        // wanted.
        wanted.compareAndSet(key, null)
        writing.get()?.takeIf { it.first == key }?.second?.cancel()
    }

    /**
     * The prefix keeps a folder and a file at the same path apart, e.g. "dir:src" and "file:src".
     */
    private fun key(path: String, folder: Boolean) = (if (folder) "dir" else "file") + ":" + path
}
