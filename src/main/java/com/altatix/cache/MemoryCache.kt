package com.altatix.cache

import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/** At most [max] entries, the least recently used going first; an entry not used for [idle] is dropped. */
data class MemoryPolicy(val max: Long, val idle: Duration)

/** Disk entries not used for [idle] are dropped. */
data class DiskPolicy(val idle: Duration)

/**
 * An in-memory cache with hit and miss counts.
 *
 * A miss runs its load once in [scope], so concurrent callers of one key share it and a caller
 * that goes away does not stop it for the others; a failed load is not kept. [ticker] is the
 * nanosecond clock the idle time is measured with.
 */
class MemoryCache<K : Any, V : Any>(scope: CoroutineScope, private val policy: MemoryPolicy, ticker: (() -> Long)? = null) {
    private val loads = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    private val now = ticker ?: System::nanoTime

    private class Entry<V>(val value: Deferred<V>, var used: Long)

    // Access order, so the first entry is the least recently used.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private val hits = AtomicLong()
    private val misses = AtomicLong()

    /** The kept value for [key], or the value [load] gives, then kept. */
    suspend fun get(key: K, load: suspend () -> V): V {
        val entry = synchronized(entries) {
            val held = live(key)
            if (held != null) {
                hits.incrementAndGet()
                held
            } else {
                misses.incrementAndGet()
                Entry(loads.async(start = CoroutineStart.LAZY) { load() }, now()).also { made ->
                    entries[key] = made
                    while (entries.size > policy.max) entries.remove(entries.keys.first())
                    made.value.invokeOnCompletion { failed ->
                        if (failed != null) synchronized(entries) { entries.remove(key, made) }
                    }
                }
            }
        }
        return entry.value.await()
    }

    /** The kept value for [key], without loading it. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun peek(key: K): V? = synchronized(entries) {
        live(key)?.value?.takeIf { it.isCompleted && it.getCompletionExceptionOrNull() == null }?.getCompleted()
    }

    fun invalidate(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    internal fun report(name: String): CacheReport = CacheReport(
        name,
        "memory",
        synchronized(entries) { entries.size.toLong() },
        hits = hits.get(),
        misses = misses.get(),
    )

    internal fun clear() {
        synchronized(entries) { entries.clear() }
    }

    // The entry for [key] unless it has been idle too long; marks it used.
    private fun live(key: K): Entry<V>? {
        val entry = entries[key] ?: return null
        val at = now()
        if (at - entry.used > policy.idle.toNanos()) {
            entries.remove(key)
            return null
        }
        entry.used = at
        return entry
    }
}
