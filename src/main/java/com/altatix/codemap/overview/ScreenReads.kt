package com.altatix.codemap.overview

import com.altatix.codemap.insight.Keys
import com.altatix.codemap.overview.parse.NativeScreens
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Reads each native source through the analyser, at most once per content.
 * Results are memoised per file on a hash of the source, so a file that reads
 * the same is not parsed again.
 */
class ScreenReads(
    private val parse: (String, String) -> NativeScreens.FileScreens = NativeScreens::read,
    private val maxFiles: Int = MAX_FILES,
) {
    private val kept = ConcurrentHashMap<String, Kept>()
    private val hits = AtomicLong()
    private val loads = AtomicLong()

    fun read(file: String, source: String): NativeScreens.FileScreens {
        val hash = Keys.sha(source)
        // A hit needs the same content hash. A changed file is parsed again and its entry
        // replaced.
        kept[file]?.let { if (it.hash == hash) { hits.incrementAndGet(); return it.screens } }
        loads.incrementAndGet()
        // Parsing runs outside any lock, so two threads reading the same new file may both parse
        // it. The later put wins.
        val screens = parse(file, source)
        // Once full, drop everything and refill rather than refuse a new file.
        if (kept.size >= maxFiles && !kept.containsKey(file)) kept.clear()
        kept[file] = Kept(hash, screens)
        return screens
    }

    private class Kept(val hash: String, val screens: NativeScreens.FileScreens)

    val size: Int get() = kept.size
    val hitCount: Long get() = hits.get()
    val loadCount: Long get() = loads.get()
    fun clear() = kept.clear()

    companion object {
        // Default cap on the number of files kept.
        const val MAX_FILES = 20_000
    }
}
