package com.altatix.codemap

import com.altatix.client.response.FlowEntry
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.MapTourStep

/**
 * Builds a tour of a code map.
 *
 * The steps come from the structure of the code itself: the README, where the program
 * begins, the layers, groups of files that work together, the modules that depend on each
 * other, the helpers the rest leans on, and the tests. Every step links to real files.
 */
object MapTour {

    private const val MAX_STEPS = 15
    private const val FILES_PER_STEP = 5

    // Layers left out of the per-layer steps; their files get the supporting step instead.
    private val SUPPORTING = setOf("utility", "config", "infra")

    /**
     * Layers here get no per-layer step and feed no other step.
     */
    private val SKIPPED = setOf("test", "docs")

    fun build(map: CodeMap): MapTourResponse {
        val steps = ArrayList<MapTourStep>()
        val shown = LinkedHashSet<String>()

        // 1. The README at the top of the folder.
        val readme = map.files.keys.firstOrNull {
            // A path with no '/' is a top-level file; only the part before the first '.' is
            // compared, so both "README.md" and "readme" match.
            it.substringBefore('/').let { d -> d == it } &&
                it.substringBefore('.').equals("readme", ignoreCase = true)
        }
        if (readme != null) {
            addStep(steps, shown, "overview", "Start with the README",
                "What the project says about itself, before any code.", listOf(readme))
        }

        // 2. Where the program starts.
        val start = map.files.values
            .filter { it.category == "code" && it.entryScore > 0 }
            .sortedWith(compareByDescending<MapFile> { it.entryScore }.thenByDescending { it.fanOut })
            .firstOrNull()
        if (start != null) {
            // Without a flow entry, the detail reports only the outgoing call count.
            val entry: FlowEntry? = map.entries.firstOrNull { it.file == start.path }
            val reaches = map.outgoing[start.path].orEmpty().count { it.calls > 0 }
            val detail = buildString {
                if (entry != null) {
                    append("${entry.label} is called by nothing in the folder ")
                    append("and reaches ${entry.reach} functions. ")
                }
                append("This file calls into $reaches other file")
                append(if (reaches == 1) "" else "s").append("; follow those calls to see ")
                append("the program take shape.")
            }
            addStep(steps, shown, "entry", "Where it starts: ${start.path.substringAfterLast('/')}",
                detail, listOf(start.path), entry?.line, entry?.symbolId)
        }

        // 3. The layers, in the order their files come up in the reading order.
        val position = map.readingOrder.withIndex().associate { it.value to it.index }
        val byLayer = map.files.values
            .filter { it.category == "code" || it.category == "data" }
            .groupBy { map.layerOf(it) }
        val layers = map.layers().associateBy { it.id }
        // Layers sort by their earliest file in the reading order. Layers with no such file go
        // last, and ties favour the layer with more files.
        val layerOrder = byLayer.keys.sortedWith(
            compareBy<String> { id ->
                byLayer[id].orEmpty().minOfOrNull { position[it.path] ?: Int.MAX_VALUE } ?: Int.MAX_VALUE
            }
                .thenByDescending { byLayer[it].orEmpty().size }
        )
        for (layerId in layerOrder) {
            if (layerId in SUPPORTING || layerId in SKIPPED) continue
            val files = byLayer[layerId].orEmpty()
            // Files with equal fanIn keep reading order.
            val best = files.sortedWith(
                compareByDescending<MapFile> { it.fanIn }
                    .thenBy { position[it.path] ?: Int.MAX_VALUE }
            )
            // A layer id with no layer description is left out.
            val layer = layers[layerId] ?: continue
            val seen = best.take(FILES_PER_STEP)
            val detail = buildString {
                append(layer.description).append(' ')
                append(files.size).append(" file").append(if (files.size == 1) "" else "s")
                append(" here; the most depended on: ")
                append(seen.take(3).joinToString(", ") {
                    "${it.path.substringAfterLast('/')} (${it.fanIn} dependent${if (it.fanIn == 1) "" else "s"})"
                })
                append('.')
            }
            addStep(steps, shown, "layer:$layerId", "${layer.name} layer", detail,
                seen.map { it.path })
            // Layer steps stop once 11 steps exist, keeping room for four of the later steps under
            // MAX_STEPS.
            if (steps.size >= MAX_STEPS - 4) break
        }

        // 4. Groups that work together more than with the rest, when most of their files are not shown yet.
        val unshownClusters = map.clusters.filter { cluster ->
            val unseen = cluster.count { it !in shown }
            // More than half of the cluster must be unseen: a cluster of 4 with 2 already shown is
            // skipped, while one with 3 unseen stays.
            unseen * 2 > cluster.size
        }
        // Cluster ids count only the clusters that passed the filter.
        unshownClusters.take(2).forEachIndexed { i, cluster ->
            val folder = commonFolder(cluster)
            addStep(steps, shown, "cluster:$i",
                "Files that work together" + if (folder.isNotEmpty()) " in $folder" else "",
                "These ${cluster.size} files call each other more than they call the rest; " +
                    "read them as one piece.",
                cluster.take(FILES_PER_STEP))
        }

        // 5. Modules that depend on each other in a circle.
        if (map.moduleCycles.isNotEmpty()) {
            val cycle = map.moduleCycles.first()
            // Each module in the first cycle gives its most depended-on code file; modules with no
            // code file are dropped.
            val files = cycle.mapNotNull { dir ->
                map.files.values.filter { it.module == dir && it.category == "code" }
                    .maxByOrNull { it.fanIn }?.path
            }
            addStep(steps, shown, "cycles", "Modules that depend on each other",
                "${cycle.joinToString(", ") { map.moduleLabel(it) }} call into each other in a " +
                    "circle. A change in one can reach the others both ways.",
                files)
        }

        // 6. The helpers and shared pieces the rest leans on.
        val shared = map.files.values
            .filter { map.layerOf(it) in SUPPORTING && it.category == "code" }
            .sortedByDescending { it.fanIn }
            .take(FILES_PER_STEP)
        addStep(steps, shown, "supporting", "Supporting code",
            "Helpers and configuration the rest leans on, most used first.",
            shared.map { it.path })

        // 7. The tests.
        val tests = map.files.values
            .filter { it.category == "test" }
            .sortedByDescending { it.fanOut }
            .take(3)
        addStep(steps, shown, "tests", "How it is tested",
            "The tests that reach into the most files. Each shows how the code is meant to be called.",
            tests.map { it.path })

        // Narration is filled only when no step was added.
        return MapTourResponse(
            steps = steps,
            mode = "structural",
            narration = if (steps.isEmpty()) listOf("Nothing to tour yet: the index has no files with call links.")
            else emptyList(),
        )
    }

    /** The folder every path in the list starts with, or "" when there isn't one. */
    fun commonFolder(paths: List<String>): String {
        if (paths.isEmpty()) return ""
        var prefix = paths.first().substringBeforeLast('/', "")
        for (path in paths) {
            // The prefix shrinks one folder at a time until every path sits under it; for
            // "a/b/c.kt" and "a/d.kt" it goes from "a/b" to "a". A top-level path yields "".
            while (prefix.isNotEmpty() && !path.startsWith("$prefix/")) {
                prefix = prefix.substringBeforeLast('/', "")
            }
        }
        return prefix
    }

    private fun addStep(
        steps: MutableList<MapTourStep>,
        shown: MutableSet<String>,
        id: String,
        title: String,
        detail: String,
        files: List<String>,
        line: Int? = null,
        symbolId: String? = null,
    ) {
        // An empty file list adds no step, and any step past MAX_STEPS is silently dropped, so
        // later sections lose out first.
        if (files.isEmpty() || steps.size >= MAX_STEPS) return
        steps.add(
            MapTourStep(
                id = id,
                title = title,
                detail = detail,
                files = files,
                anchorFile = files.first(),
                anchorLine = line ?: 1,
                anchorSymbolId = symbolId,
            ),
        )
        // Every file in a step counts as shown, which the cluster filter relies on.
        shown.addAll(files)
    }
}
