package com.altatix.codemap.knowledge

import com.altatix.client.response.KnowledgeEntryResponse
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.KnowledgeState
import com.altatix.client.response.KnowledgeStatement
import com.altatix.client.response.StartFacts
import com.altatix.client.response.StartHereResponse
import com.altatix.client.response.StartLanguage
import com.altatix.client.response.StartLayer
import com.altatix.client.response.StartLink
import com.altatix.client.response.StartPart
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.PathRules
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.SummaryStatement

/**
 * Composes the Start Page from the stored map alone, without reading source. The parts are declared
 * modules when there are enough of them; otherwise folders, splitting the largest folder that still
 * nests until there are enough parts. A part carries a summary, a layer, its size, and its coupling
 * to the other parts.
 *
 * "Weighed" by code rather than by every file: lines and the layer are computed from the code files,
 * so a folder full of non-code files cannot out-vote the code.
 */
internal object StartPage {

    /** Fewer parts than this and a folder split is tried instead. */
    private const val MIN_PARTS = 4

    /** How many times a folder may be split before the grouping is taken as it is. */
    private const val MAX_SPLITS = 6

    /** The catalogue order of layers, used when coupling does not decide their order. */
    internal val ORDER = listOf(
        "ui", "api", "middleware", "background", "service",
        "core", "external", "data", "utility", "config", "infra",
        "docs", "test",
    )

    /** Reference layers rather than executable code. */
    internal val LAST = setOf("test", "docs")

    fun compose(
        map: CodeMap,
        about: StoredSummary?,
        aboutState: String,
        entries: List<KnowledgeEntry>,
        summaryOf: (String) -> String,
        insightOf: (String) -> String,
        knowledge: KnowledgeState,
    ): StartHereResponse {
        val groups = groups(map)
        val partOf = HashMap<String, String>()
        // groups puts each non-docs file in exactly one group, so each path maps to a single part.
        groups.forEach { g -> g.files.forEach { partOf[it.path] = g.path } }
        val links = links(map, partOf)
        val layerOf = groups.associate { g ->
            val l = dominantLayer(map, g.files)
            // "core" is also what dominantLayer returns when nothing is counted, so only that
            // result gives way to a layer read from the part's name.
            g.path to (if (l == "core") byName(g.label) ?: l else l)
        }

        val parts = groups.map { g ->
            StartPart(
                path = g.path,
                name = g.label,
                kind = g.kind,
                layer = layerOf.getValue(g.path),
                fileCount = g.files.size,
                lines = weighed(g.files).sumOf { it.lines },
                usedBy = links.count { it.to == g.path },
                uses = links.count { it.from == g.path },
                summary = summaryOf(g.path),
            )
        }.sortedByDescending { it.fileCount }

        return StartHereResponse(
            root = map.root,
            module = map.moduleLabel(""),
            snapshot = map.snapshot,
            facts = facts(map),
            about = about?.let { it.what + it.how }.orEmpty().map(::statement),
            aboutState = aboutState,
            layers = layers(map, parts, links),
            parts = parts,
            partLinks = links,
            readingPath = ReadingPath.build(map, partOf, insightOf),
            readingPathMode = "structural",
            entries = entries.filterNot { it.hidden }.map { response(map, it, partOf) },
            knowledge = knowledge,
        )
    }

    /**
     * Declared modules win when there are at least [MIN_PARTS] of them; otherwise the largest folder
     * that still holds nested files is split, up to [MAX_SPLITS] times. Every file outside the docs
     * lands in exactly one group.
     */
    fun groups(map: CodeMap): List<Group> {
        // About the product, not the documentation it ships.
        val files = map.files.values.filter { it.category != "docs" }
        val byModule = files.groupBy { it.module }
        if (byModule.size >= MIN_PARTS) {
            return byModule.map { (dir, fs) -> Group(dir, map.moduleLabel(dir), "module", fs) }
        }

        var groups = listOf(Group("", map.moduleLabel(""), "folder", files))
        repeat(MAX_SPLITS) {
            // The check runs before each split, so the grouping stops growing as soon as it
            // reaches MIN_PARTS.
            if (groups.size >= MIN_PARTS) return groups
            // Only a folder that still holds nested files is worth splitting; splitting a flat one
            // returns the same files and the loop would never converge.
            val largest = groups.filter { g ->
                g.files.any { it.path.removePrefix(prefix(g.path)).contains('/') }
            }.maxByOrNull { it.files.size } ?: return groups
            val split = largest.files.groupBy { file ->
                val rest = file.path.removePrefix(prefix(largest.path))
                // Files sitting directly in the folder keep its path and form one child. Splitting
                // "src" with "src/a.kt" and "src/app/b.kt" gives "src" and "src/app".
                if (rest.contains('/')) prefix(largest.path) + rest.substringBefore('/') else largest.path
            }
            // One child is no improvement.
            if (split.size < 2) return groups
            // The child that keeps the parent's path is the parent's loose files, so it gets the
            // "(top files)" label rather than a repeated folder name.
            groups = (groups - largest) + split.map { (path, fs) ->
                Group(
                    path,
                    if (path == largest.path) largest.label + " (top files)" else path.substringAfterLast('/'),
                    "folder",
                    fs,
                )
            }
        }
        // After MAX_SPLITS rounds the grouping is returned as it stands, even with fewer than
        // MIN_PARTS groups.
        return groups
    }

    /** A set of files that becomes one part. */
    data class Group(val path: String, val label: String, val kind: String, val files: List<MapFile>)

    private fun prefix(path: String) = if (path.isEmpty()) "" else "$path/"

    private fun links(map: CodeMap, partOf: Map<String, String>): List<StartLink> {
        // Calls and references summed per ordered pair of distinct parts.
        val counted = HashMap<Pair<String, String>, IntArray>()
        for (link in map.fileLinks) {
            // Links touching a file in no group, such as docs, are dropped rather than counted.
            val from = partOf[link.from] ?: continue
            val to = partOf[link.to] ?: continue
            if (from != to) {
                // The key is ordered, so A to B and B to A are tallied separately.
                val c = counted.getOrPut(from to to) { IntArray(2) }
                c[0] += link.calls
                c[1] += link.references
            }
        }
        return counted.map { (k, c) -> StartLink(k.first, k.second, c[0], c[1]) }
            .sortedByDescending { it.calls + it.references }
    }

    /**
     * The code files of a set, since code is what a part is. Falls back to everything only when a
     * part holds no code at all.
     */
    private fun weighed(files: List<MapFile>): List<MapFile> =
        files.filter { it.category == "code" }.ifEmpty { files }

    /** The part's name tells what it is even when its files do not; its last word is tried first. */
    private fun byName(label: String): String? {
        // Reversed so the last word is tried first: "user-services" tries "services" and then
        // "service" before "user".
        val words = label.lowercase().split('-', '_', '.', ' ').asReversed()
        return words
            .firstNotNullOfOrNull { word ->
                PathRules.LAYERS
                    .firstOrNull { word in it.segments || word.removeSuffix("s") in it.segments }
                    ?.id
            }
    }

    /**
     * The layer holding the most *lines* rather than files. Reference layers (docs, tests) abstain
     * unless nothing else is present.
     */
    private fun dominantLayer(map: CodeMap, files: List<MapFile>): String {
        val counts = weighed(files)
            .groupingBy { map.layerOf(it) }
            .fold(0) { n, f -> n + f.lines.coerceAtLeast(1) }
        // Reference layers win only when no other layer is present. An empty set falls through to
        // "core".
        return counts.filterKeys { it !in LAST }.maxByOrNull { it.value }?.key
            ?: counts.maxByOrNull { it.value }?.key
            ?: "core"
    }

    /**
     * The page's legend: only the layers the parts use. Reference layers go last; when any layer is an
     * `ai:` one, coupling decides the order before the catalogue does, otherwise the catalogue first.
     */
    private fun layers(
        map: CodeMap,
        parts: List<StartPart>,
        links: List<StartLink>,
    ): List<StartLayer> {
        // A catalogue entry supplies the name, description and evidence of a layer.
        val known = map.layers().associateBy { it.id }
        val present = parts.groupingBy { it.layer }.eachCount()

        // Positive demand means more coupling leaves this layer than arrives at it.
        val layerOf = parts.associate { it.path to it.layer }
        val demand = HashMap<String, Int>()
        for (link in links) {
            val from = layerOf[link.from] ?: continue
            val to = layerOf[link.to] ?: continue
            if (from != to) {
                val signed = link.calls + link.references
                // A link of 10 from ui to service adds 10 to ui and takes 10 from service, so all
                // demands sum to zero.
                demand.merge(from, signed) { a, b -> a + b }
                demand.merge(to, -signed) { a, b -> a + b }
            }
        }

        val relationAuthoritative = present.keys.any { it.startsWith("ai:") }
        // false sorts before true, so reference layers always end up after the rest.
        val order = compareBy<String> { it in LAST }
            .thenBy {
                // Negated so the layer with the most outgoing coupling sorts first.
                if (relationAuthoritative) -(demand[it] ?: 0)
                else ORDER.indexOf(it).takeIf { i -> i >= 0 } ?: ORDER.size
            }
            .thenBy {
                if (relationAuthoritative) ORDER.indexOf(it).takeIf { i -> i >= 0 } ?: ORDER.size
                else -(demand[it] ?: 0)
            }
            .thenBy { it }

        return present.keys.sortedWith(order).map { id ->
            val layer = known[id]
            StartLayer(
                id = id,
                name = layer?.name ?: id.removePrefix("ai:").replaceFirstChar { it.uppercase() },
                description = layer?.description.orEmpty(),
                evidence = layer?.evidence ?: "path",
                count = present[id] ?: 0,
            )
        }
    }

    private fun response(
        map: CodeMap,
        e: KnowledgeEntry,
        partOf: Map<String, String>,
    ): KnowledgeEntryResponse {
        // A concept with a footprint is placed by it; anything else by the files its anchors point at.
        val files = if (e.kind == "concept" && e.footprint.isNotEmpty()) {
            e.footprint
        } else {
            e.anchors.map { it.path }.distinct()
        }
        // Counts files per part. Files that belong to no part drop out, so the counts can sum to
        // fewer than the files.
        val footprint = files.mapNotNull { partOf[it] }.groupingBy { it }.eachCount()
        return KnowledgeEntryResponse(
            id = e.id,
            kind = e.kind,
            title = e.title,
            origin = e.origin,
            aliases = e.aliases,
            related = e.related,
            statements = e.statements.map(::statement),
            evidence = e.anchors.map { KnowledgeEvidence(it.path, it.start, it.end, it.name) },
            footprint = e.footprint,
            footprintParts = footprint,
            stale = Staleness.stale(map, e),
            model = e.model,
            updated = e.updated,
        )
    }

    private fun statement(s: SummaryStatement) = KnowledgeStatement(
        s.text,
        s.evidence.map { KnowledgeEvidence(it.file, it.startLine, it.endLine, it.name) },
    )

    /** The figures on the page that come straight from the index. */
    fun facts(map: CodeMap): StartFacts {
        val code = map.files.values.filter { it.category == "code" }
        val languages = code
            .mapNotNull { file -> file.language?.let { it to file } }
            .groupBy({ it.first }, { it.second })
            .map { (language, files) ->
                StartLanguage(language, files.size, files.sumOf { it.lines })
            }
            .sortedByDescending { it.lines }
        return StartFacts(
            files = map.files.size,
            codeFiles = code.size,
            codeLines = code.sumOf { it.lines },
            modules = map.modules.size,
            tests = map.files.values.count { it.category == "test" },
            languages = languages,
        )
    }
}
