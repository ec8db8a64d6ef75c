package com.altatix.codemap.overview

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiScanner
import com.altatix.codemap.insight.Keys
import java.util.concurrent.atomic.AtomicReference

/**
 * Remembers the last route scan, keyed by the sorted paths and their hashes, so an
 * unchanged set of sources is not parsed again.
 */
internal class RouteScans(
    private val scanner: ApiScanner = ApiScanner(),
) {
    private val last = AtomicReference<Pair<String, ApiScan>?>(null)

    fun scan(paths: List<String>, hash: (String) -> String, text: (String) -> String): ApiScan {
        // Sorting makes the key independent of input order; each hash makes a content change miss.
        val key = Keys.sha(paths.sorted().joinToString("\n") { "${it}:${hash(it)}" })
        // Only one scan is kept, so a different set replaces it.
        last.get()?.let { (cached, scan) -> if (cached == key) return scan }
        return scanner.scan(paths, text).also { last.set(key to it) }
    }
}
