package com.altatix.cache

import java.util.concurrent.ConcurrentSkipListMap

/** One cache as a settings or diagnostics screen shows it. */
data class CacheReport(
    val name: String,
    val tier: String,
    val entries: Long,
    val hits: Long = 0,
    val misses: Long = 0,
    val builds: Long = 0,
    val failures: Long = 0,
    val note: String? = null,
)

/** The caches a settings or diagnostics screen lists, one [CacheReport] each, and can clear. */
class CacheRegistry {
    private class Registered(val report: () -> CacheReport, val clear: () -> Unit)

    /**
     * The sorted map makes [reports] come in name order. Registering a name again replaces the
     * earlier cache.
     */
    private val caches = ConcurrentSkipListMap<String, Registered>()

    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        caches[name] = Registered(report, clear)
    }

    fun register(name: String, cache: MemoryCache<*, *>) = register(name, { cache.report(name) }, cache::clear)

    fun register(name: String, answers: KeptAnswers<*>) = register(name, { answers.report(name) }, answers::clear)

    fun register(space: DiskCache.Space) = register(space.name, space::report, space::clear)

    /** Every registered cache as it is now, by name. */
    fun reports(): List<CacheReport> = caches.values.map { it.report() }

    /** Empties the cache called [name]; false when there is none. */
    fun clear(name: String): Boolean = caches[name]?.clear?.invoke() != null
}
