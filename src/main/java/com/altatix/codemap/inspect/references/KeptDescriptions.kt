package com.altatix.codemap.inspect.references

import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The last description read for each library, per project root, kept in a [MemoryCache].
 *
 * A miss reads on [reads]: the library's own description first, the catalog otherwise. A
 * description for a library that is not installed is read again once [RETRY] has passed.
 */
class KeptDescriptions(
    scope: CoroutineScope,
    private val home: Path = Path.of(System.getProperty("user.home")),
    ticker: (() -> Long)? = null,
    private val reads: CoroutineDispatcher = Dispatchers.IO,
) {
    private val nanos = ticker ?: System::nanoTime

    private data class Key(
        val root: String,
        val library: String,
        val version: String?,
        val declaredIn: String?,
    )

    private class Described(val line: String?, val installed: Boolean, val at: Long)

    private val kept = MemoryCache<Key, Described>(scope, MemoryPolicy(MAX, IDLE), ticker)

    suspend fun of(root: Path?, dep: Dependency): String? {
        val key = Key(
            root = root?.toString().orEmpty(),
            library = dep.key,
            version = dep.version,
            // Only npm dependencies are keyed by the file that declares them.
            declaredIn = dep.file.takeIf { dep.ecosystem == "npm" },
        )
        val held = kept.peek(key)
        /**
         * A line that came only from the catalog is dropped once RETRY has passed, so the next get
         * reads again and can pick up the library's own description after it is installed.
         */
        if (held?.installed == false && nanos() - held.at >= RETRY.toNanos()) kept.invalidate(key)
        val described = kept.get(key) {
            // Reads block on files, so they run on reads and are interrupted if the caller is
            // cancelled.
            runInterruptible(reads) {
                val reader = LibraryDescriptions(home, root)
                val own = reader.own(dep)
                val line = own ?: reader.catalog(dep)
                // installed is true only when the library's own description was found; a catalog
                // line, or no line at all, counts as not installed.
                Described(line, own != null, nanos())
            }
        }
        return described.line
    }

    fun register(registry: CacheRegistry) = registry.register(NAME, kept)

    companion object {
        const val NAME = "Inspector · library descriptions"
        const val MAX = 4000L
        val IDLE: Duration = Duration.ofHours(1)
        val RETRY: Duration = Duration.ofMinutes(5)
    }
}
