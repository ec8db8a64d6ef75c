package com.altatix.git

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible

/**
 * The git history per project, read once from [commitsSource] per HEAD and shared by all
 * who ask: a new commit makes the next call read it again.
 */
class GitHistoryCache(
    private val scope: CoroutineScope,
    private val commitsSource: GitCommitStore,
) {
    private data class Key(val root: String, val days: Long, val head: String)

    private val kept = ConcurrentHashMap<Key, Deferred<GitHistory?>>()

    /** The commits of the last [days] days of the repository holding [root]; null outside git. */
    suspend fun history(root: String, days: Long): GitHistory? {
        val folder = Path.of(root)
        val head = runInterruptible(Dispatchers.IO) { commitsSource.head(folder) } ?: return null
        val key = Key(root, days, head)
        val read = kept.computeIfAbsent(key) {
            scope.async(Dispatchers.IO) { runCatching { commitsSource.history(folder, days) }.getOrNull() }
        }
        // Histories of an older HEAD are not asked for again.
        kept.keys.removeIf { it.root == root && it.days == days && it.head != head }
        return read.await()
    }
}
