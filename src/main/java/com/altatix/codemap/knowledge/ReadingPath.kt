package com.altatix.codemap.knowledge

import com.altatix.client.response.StartStop
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile

/**
 * Where a repo should be read, in an order. Built from the shape, not from a model:
 * the README at the root, the strongest entry, and the widest hubs.
 * Each stop carries a cheap, fixed estimate of how long it takes to read.
 */
object ReadingPath {
    /** Most stops a reading path holds. */
    const val MAX = 8

    /**
     * At most this many hubs come from one part; files with no part share one bucket and are
     * capped together.
     */
    private const val PER_PART = 2
    private const val MIN_FAN_IN = 2
    private val SKIPPED = setOf("utility", "config", "test", "docs", "infra")

    /** Lines read per minute, for the time estimate of each stop. */
    private const val LINES_PER_MINUTE = 150

    fun build(
        map: CodeMap,
        partOf: Map<String, String>,
        summaryOf: (path: String) -> String,
    ): List<StartStop> {
        val stops = mutableListOf<StartStop>()

        // 1. README — the first one at the repo root.
        map.files.values.firstOrNull { !it.path.contains('/') && it.path.lowercase().startsWith("readme") }
            ?.let { add(map, stops, partOf, summaryOf, it, "readme", "what the project says about itself", 1) }

        // 2. Entry — the code file with the highest entry score, ties broken by fan-out.
        map.files.values
            .filter { it.category == "code" && it.entryScore > 0 }
            .sortedWith(compareByDescending<MapFile> { it.entryScore }.thenByDescending { it.fanOut })
            .firstOrNull()
            ?.let { entry ->
                val flow = map.entries.firstOrNull { it.file == entry.path }
                add(map, stops, partOf, summaryOf, entry, "entry",
                    if (flow != null) "where it starts · reaches ${flow.reach} functions" else "where it starts",
                    flow?.line ?: firstLine(map, entry.path))
            }

        // 3. Hubs — the most used code files, capped per part.
        val position = map.readingOrder.withIndex().associate { it.value to it.index }
        val hubs = map.files.values
            .filter {
                // Files already chosen as README or entry are left out, so no file is a stop
                // twice.
                it.category == "code" && it.fanIn >= MIN_FAN_IN && map.layerOf(it) !in SKIPPED &&
                    stops.none { s -> s.file == it.path }
            }
            .sortedByDescending { it.fanIn }
        val perPart = mutableMapOf<String, Int>()
        val chosen = mutableListOf<MapFile>()
        for (f in hubs) {
            // MAX counts the README and entry too, so hubs only fill the slots left and the path
            // never exceeds MAX.
            if (stops.size + chosen.size >= MAX) break
            val part = partOf[f.path].orEmpty()
            // A full part skips only this hub; less used files from other parts can still get in.
            if ((perPart[part] ?: 0) < PER_PART) {
                perPart.merge(part, 1, Int::plus)
                chosen += f
            }
        }
        // Follow the reading order first; among the rest, read by weight.
        chosen.sortedWith(compareBy<MapFile> { position[it.path] ?: Int.MAX_VALUE }.thenByDescending { it.fanIn })
            .forEach { add(map, stops, partOf, summaryOf, it, "hub", "used by ${it.fanIn} files") }
        return stops
    }

    private fun firstLine(map: CodeMap, path: String): Int =
        map.functions.values.filter { it.file == path }.minOfOrNull { it.startLine } ?: 1

    /**
     * Stops must be added in reading order, since the parent is sought only among stops already
     * added.
     */
    private fun add(
        map: CodeMap,
        stops: MutableList<StartStop>,
        partOf: Map<String, String>,
        summaryOf: (String) -> String,
        f: MapFile,
        kind: String,
        detail: String,
        line: Int = firstLine(map, f.path),
    ) {
        // The closest earlier stop (not the README) with a path to this file; a direct
        // caller is named in the detail.
        val parent = stops
            .filter { it.kind != "readme" }
            .mapNotNull { s -> map.path(s.file, f.path)?.takeIf { it.size >= 2 }?.let { s.file to it.size - 1 } }
            .minByOrNull { it.second }
        // The second value is hops on the path; paths under two nodes are dropped, so one hop
        // means a direct call.
        val how = if (parent != null && parent.second == 1)
            "$detail · called from ${parent.first.substringAfterLast('/')}" else detail
        // Minutes use integer division: 450 lines give 3, 100 give 0 raised to 1, 2000 give 13
        // capped at 10.
        stops += StartStop(
            id = "$kind:${f.path}",
            name = f.path.substringAfterLast('/'),
            detail = how,
            file = f.path,
            line = line,
            part = partOf[f.path],
            files = listOf(f.path),
            kind = kind,
            summary = summaryOf(f.path),
            lines = f.lines,
            // Rough reading time, between 1 and 10 minutes.
            minutes = (f.lines / LINES_PER_MINUTE).coerceIn(1, 10),
            parent = parent?.first,
            depth = parent?.second ?: 0,
        )
    }
}
