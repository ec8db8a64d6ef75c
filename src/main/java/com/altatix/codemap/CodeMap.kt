package com.altatix.codemap

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.MapCallSite
import com.altatix.client.response.MapLayer
import com.altatix.client.response.TypeLink
import kotlinx.coroutines.coroutineScope
import org.jgrapht.Graph
import org.jgrapht.alg.clustering.LabelPropagationClustering
import org.jgrapht.alg.connectivity.KosarajuStrongConnectivityInspector
import org.jgrapht.alg.shortestpath.BFSShortestPath
import org.jgrapht.graph.DefaultDirectedGraph
import org.jgrapht.graph.DefaultEdge
import org.jgrapht.graph.SimpleGraph
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Random

/**
 * The whole-codebase map: files, modules, the links between them, named layers, entry
 * points, clusters, cycles and a recommended reading order. [version] identifies the map
 * for caches.
 */
class CodeMap(
    val root: String,
    val snapshot: String?,
    /** Every file in the repo, keyed by repo-relative path. */
    val files: Map<String, MapFile>,
    /** Module paths ("" = the repo root). */
    val modules: List<String>,
    val fileLinks: List<MapLink>,
    val moduleLinks: List<MapLink>,
    /** Functions by id. */
    val functions: Map<String, FlowNode>,
    /** Entry functions. */
    val entries: List<FlowEntry>,
    /** Recommended first-read order. */
    val readingOrder: List<String>,
    /** Loose groups of files that work together. */
    val clusters: List<List<String>>,
    /** Dependency cycles among files, as strongly connected components of size > 1. */
    val fileCycles: List<List<String>>,
    /** Dependency cycles among modules. */
    val moduleCycles: List<List<String>>,
    /** Named layers; files outside them use the path-based layers. */
    val namedLayers: List<NamedLayer> = emptyList(),
    val leftOut: Int = 0,
    /** Module paths ("" = root); defaults to [modules]. */
    internal val moduleDirs: Set<String> = modules.toSet(),
) {
    /** Identity of this map, for caches. */
    val version: String = "$snapshot/${namedLayers.hashCode()}"

    /** File → outgoing links, for expanding a card's neighbours. */
    val outgoing: Map<String, List<MapLink>> = fileLinks.groupBy { it.from }
    /**
     * File → incoming links, the reverse of outgoing.
     */
    val incoming: Map<String, List<MapLink>> = fileLinks.groupBy { it.to }

    /** Call-backed links only; reference-only links carry zero calls. */
    val callLinks: List<MapLink> get() = fileLinks.filter { it.calls > 0 }

    // The reachability graph is built on first use and kept.
    private val directed: Graph<String, DefaultEdge> by lazy {
        DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge::class.java).also { g ->
            files.keys.forEach { g.addVertex(it) }
            // Both ends of every call link must be keys of files, since JGraphT rejects an edge to
            // a vertex not added above; a repeated pair adds no second edge.
            callLinks.forEach { g.addEdge(it.from, it.to) }
        }
    }

    /**
     * The layer this file belongs to. Only code files take a named layer (the one with the
     * longest matching prefix); every other file, and unassigned code, falls back to the
     * path heuristic.
     */
    fun layerOf(file: MapFile): String {
        // The longest matching prefix wins: "src/app" matches "src/app" and "src/app/x.kt" but not
        // "src/apple.kt", and "src/app/ui" beats it for "src/app/ui/v.kt".
        val assigned = namedLayers.asSequence()
            .flatMap { layer -> layer.prefixes.asSequence().map { it to layer.id } }
            .filter { (prefix, _) -> file.path == prefix || file.path.startsWith(if (prefix.endsWith("/")) prefix else prefix + "/") }
            .maxByOrNull { (prefix, _) -> prefix.length }
            ?.second
        // Non-code files ignore any matching named layer.
        return (if (file.category == "code") assigned else null) ?: file.pathLayer
    }

    /** Layers that hold at least one file: the named ones first, then the path-based ones. */
    fun layers(): List<MapLayer> {
        // Count every file's layer in one pass.
        val counts = files.values.groupingBy(::layerOf).eachCount()
        // Layers holding no file are left out; named layers are tagged "ai", path layers "path".
        val tagged = namedLayers
            .filter { (counts[it.id] ?: 0) > 0 }
            .map { MapLayer(it.id, it.name, it.description, "ai", counts[it.id] ?: 0, it.prefixes) }
        val byPath = PathRules.LAYERS
            .filter { (counts[it.id] ?: 0) > 0 }
            .map { MapLayer(it.id, it.name, it.description, "path", counts[it.id] ?: 0) }
        return tagged + byPath
    }

    /** Human label for a module dir ("" → repo name). */
    fun moduleLabel(dir: String): String = when {
        // "/work/repo" gives "repo"; a root ending in '/' gives an empty name, shown as "(root)".
        dir.isEmpty() -> root.substringAfterLast('/').ifEmpty { "(root)" }
        else -> dir.substringAfterLast('/')
    }

    /**
     * Shortest chain of files connected by calls from [from] to [to], or null when either
     * file is unknown or no such chain exists. The chain starts at [from] and ends at [to].
     */
    fun path(from: String, to: String): List<String>? {
        // Unknown files return null here so the search is never asked about vertices the graph
        // lacks.
        if (!files.containsKey(from) || !files.containsKey(to)) return null
        // A file reaches itself without a search, as a one-element chain.
        if (from == to) return listOf(from)
        // getPath yields null when no call chain reaches to; the vertex list runs from "from" to
        // "to" inclusive.
        return BFSShortestPath(directed).getPath(from, to)?.vertexList
    }

    companion object {
        internal const val MAX_OTHER_FILES = 400
        /**
         * At most this many example sites are kept per link.
         */
        private const val EXAMPLES = 3

        // Method names so common that a match by name alone says nothing about the callee.
        private val COMMON = setOf(
            "let", "run", "apply", "also", "with", "use", "take", "drop",
            "map", "filter", "first", "last", "get", "set", "put", "add", "remove", "contains",
            "size", "next", "close", "open", "read", "write", "toString", "equals", "hashCode",
            "format", "round", "block", "exec", "submit", "current", "builder", "build", "create",
            "of", "from", "parse", "join", "split", "trim", "length", "push", "pop", "then",
            "catch", "resolve", "reject", "emit", "log", "print", "println", "init", "start",
            "stop", "call", "invoke", "update", "delete", "clear", "copy", "load", "save",
            "send", "flush", "reset", "keys", "values", "entries", "forEach", "reduce",
            "find", "sort", "toList", "await",
        )

        /**
         * Labels not in REFERENCE_CONFIDENCE rank 99, below every known label; on a tie a is kept.
         */
        private fun strongestReference(a: String, b: String) = when {
            REFERENCE_CONFIDENCE.indexOf(a).let { if (it < 0) 99 else it }
                <= REFERENCE_CONFIDENCE.indexOf(b).let { if (it < 0) 99 else it } -> a
            else -> b
        }

        /** Builds the whole map from the indexed files, the call graph and the type references. */
        suspend fun build(
            root: String, snapshot: String?,
            indexed: List<IndexedFileResponse>, tree: List<String>, graph: GraphResponse,
            entries: List<FlowEntry>, namedLayers: List<NamedLayer> = emptyList(),
            references: List<TypeLink> = emptyList(),
            previous: CodeMap? = null,
        ): CodeMap = coroutineScope(
            CodeMapCompanionBuildClosure2(
                graph, tree, previous, indexed, references, entries, root, snapshot, namedLayers,
            ),
        )

        /**
         * Call edges worth trusting: every typed call, and name-only calls to uncommon names
         * that stay inside a module or join a module pair already seen among typed calls
         * (or any pair, when there are no typed calls).
         */
        fun reliable(
            graph: GraphResponse,
            functions: Map<String, FlowNode>,
            moduleOf: Map<String, String>,
        ): List<FlowEdge> {
            // Null when the function is unknown, has no file, or its file has no module.
            fun module(id: String): String? = functions[id]?.file?.let(moduleOf::get)
            val calls = graph.edges.filter { it.type == "call" }
            // Module pairs seen among calls resolved by more than name alone, with both modules
            // known.
            val typedModulePairs = calls
                .filter { it.confidence != "unique-name" }
                .mapNotNull { edge ->
                    val from = module(edge.from) ?: return@mapNotNull null
                    val to = module(edge.to) ?: return@mapNotNull null
                    from to to
                }
                .toSet()
            return calls.filter { edge ->
                if (edge.confidence != "unique-name") return@filter true
                // The label is cut at '(' so "map(x)" matches "map" in COMMON; a callee missing
                // from functions drops the edge.
                val label = functions[edge.to]?.label?.substringBefore('(') ?: return@filter false
                if (label in COMMON) return@filter false
                val from = module(edge.from)
                val to = module(edge.to)
                // When neither end has a known module, both sides are null and compare equal, so
                // such a name-only call is kept.
                typedModulePairs.isEmpty() || from == to || from to to in typedModulePairs
            }
        }

        fun reliableReferences(
            references: List<TypeLink>,
            calls: List<FlowEdge>,
            functions: Map<String, FlowNode>,
            moduleOf: Map<String, String>,
        ): List<TypeLink> {
            fun module(file: String): String? = moduleOf[file]
            // Trusted module pairs come from both typed calls and typed references.
            val typed = (calls
                .filter { it.confidence != "unique-name" }
                .mapNotNull {
                    val from = functions[it.from]?.file?.let(::module) ?: return@mapNotNull null
                    val to = functions[it.to]?.file?.let(::module) ?: return@mapNotNull null
                    from to to
                } +
                references
                    .filter { it.confidence != "unique-name" }
                    .mapNotNull {
                        val from = module(it.from) ?: return@mapNotNull null
                        val to = module(it.to) ?: return@mapNotNull null
                        from to to
                    })
                .toSet()
            return references.filter {
                val from = module(it.from)
                val to = module(it.to)
                // Unlike calls, name-only references are not filtered by common names; a reference
                // with both modules unknown passes, because null equals null.
                it.confidence != "unique-name" || from == to ||
                    from to to in typed
            }
        }

        /**
         * Aggregates type references between files under [group]. These links carry
         * `calls = 0`, so they never count as call links.
         */
        internal fun referenceLinks(
            references: List<TypeLink>,
            files: Set<String>,
            group: (String) -> String?,
        ): List<MapLink> {
            data class Acc(
                var count: Int = 0,
                var confidence: String,
                val examples: MutableList<MapCallSite> = mutableListOf(),
            )

            // Insertion order keeps links in the order their first reference appears.
            val tally = LinkedHashMap<Pair<String, String>, Acc>()
            for (r in references) {
                if (r.from !in files || r.to !in files) continue
                val from = group(r.from) ?: continue
                val to = group(r.to) ?: continue
                /**
                 * References within one group never become links, so no link points at its own
                 * source.
                 */
                if (from == to) continue
                tally.getOrPut(from to to) { Acc(confidence = r.confidence) }
                    .apply {
                        count += 1
                        confidence = strongestReference(confidence, r.confidence)
                        // Only the first EXAMPLES sites per pair, in input order, are kept.
                        if (examples.size < EXAMPLES) examples += MapCallSite(
                            r.from, r.line, r.kind, r.name, r.to,
                        )
                    }
            }
            // The reference count goes into the references slot, leaving calls at zero.
            return tally.map { (pair, t) ->
                MapLink(pair.first, pair.second, 0, t.confidence, emptyList(), t.count, t.examples)
            }
        }

        /**
         * Fold reference evidence into call links for the same pair, and add
         * reference-only links.
         */
        internal fun merge(calls: List<MapLink>, references: List<MapLink>): List<MapLink> {
            // referenceLinks yields one link per pair, so each call link finds at most one
            // reference link.
            val byPair = references.associateBy { it.from to it.to }
            val seen = calls.map { it.from to it.to }.toSet()
            // Call links keep their call count and confidence and only gain reference evidence;
            // reference-only links follow after all call links.
            return calls.map { link ->
                byPair[link.from to link.to]?.let {
                    link.copy(references = it.references, referenceExamples = it.referenceExamples)
                } ?: link
            } + references.filter { it.from to it.to !in seen }
        }

        // How sure the receiver type of a call was, strongest first.
        private val CONFIDENCE = listOf("receiver-type", "same-owner", "direct-arguments", "unique-name")

        // How sure a type reference was, strongest first.
        private val REFERENCE_CONFIDENCE = listOf("import", "qualified", "same-package", "unique-name")

        /**
         * Labels not in CONFIDENCE rank last; on a tie a is kept, e.g. strongest("unique-name",
         * "same-owner") gives "same-owner".
         */
        fun strongest(a: String, b: String): String =
            if (rank(a) <= rank(b)) a else b

        private fun rank(c: String): Int =
            CONFIDENCE.indexOf(c).let { if (it < 0) CONFIDENCE.size else it }

        /** Resolved call edges between mapped files, grouped by [group]. */
        internal fun links(
            calls: List<FlowEdge>,
            functions: Map<String, FlowNode>,
            files: Set<String>,
            group: (String) -> String?,
        ): List<MapLink> {
            data class Acc(
                var calls: Int = 0,
                var confidence: String,
                val examples: MutableList<MapCallSite> = mutableListOf(),
            )

            val tally = LinkedHashMap<Pair<String, String>, Acc>()
            for (edge in calls) {
                val src = functions[edge.from] ?: continue
                val dst = functions[edge.to] ?: continue
                /**
                 * Functions without a file, or in files outside the set, contribute nothing.
                 */
                val from = src.file?.takeIf { it in files } ?: continue
                val to = dst.file?.takeIf { it in files } ?: continue
                val gFrom = group(from) ?: continue
                val gTo = group(to) ?: continue
                /**
                 * Calls inside one group are not links.
                 */
                if (gFrom == gTo) continue
                tally.getOrPut(gFrom to gTo) { Acc(confidence = edge.confidence) }
                    .apply {
                        this.calls += 1
                        confidence = strongest(confidence, edge.confidence)
                        // The caller is shown as "Owner.label", or just the label when the owner
                        // is empty.
                        if (examples.size < EXAMPLES) examples += MapCallSite(
                            from, edge.line,
                            listOf(src.owner, src.label).filter { s -> s.isNotEmpty() }.joinToString("."),
                            dst.label, to, dst.startLine,
                        )
                    }
            }
            return tally.map { (pair, t) ->
                MapLink(pair.first, pair.second, t.calls, t.confidence, t.examples)
            }
        }

        /** Where journeys start, scored per file. Root docs (README first), known entry
         *  points, near the top of a module, heavy outward reach and little inward reach all count. */
        internal fun entryScores(files: Collection<MapFile>, entries: List<FlowEntry>): Map<String, Int> {
            val code = files.filter { it.category == "code" }
            // Only the first 10 entry functions count toward the entry bonus.
            val entryFiles = entries.take(10).map { it.file }.toSet()
            // Rank-relative thresholds: the top decile of fan-out and the lowest quarter of fan-in.
            val fanOut = (code.map { it.fanOut }.sortedDescending()
                .let { it.getOrNull((it.size / 10).coerceAtMost(it.size - 1)) } ?: Int.MAX_VALUE).coerceAtLeast(1)
            // With 25 code files, the fan-out bar above is the 3rd largest value (index 25 / 10 =
            // 2) and the fan-in bar is the 7th smallest (index 25 / 4 = 6). With no code files the
            // fan-out bar is Int.MAX_VALUE and the fan-in bar is 0; the fan-out bar is never below
            // 1, so a file with no outgoing calls never earns that point.
            val fanIn = code.map { it.fanIn }.sorted().let { it.getOrNull(it.size / 4) } ?: 0
            val shallowest = code.groupBy { it.module }.mapValues { (_, fs) ->
                fs.minOf { f -> f.path.count { c -> c == '/' } }
            }
            // Every file gets a score, zero included; a code file can reach at most 9.
            return files.associate { file ->
                val name = file.path.substringAfterLast('/')
                val stem = name.substringBefore('.').lowercase()
                var score = 0
                // Only docs at the repo root score; a root README scores highest.
                if (file.category == "doc" && '/' !in file.path) score += if (stem == "readme") 5 else 2
                if (file.category == "code") {
                    if (file.path in entryFiles) score += 3
                    if (stem in PathRules.ENTRY_NAMES) score += 3
                    // A code file at most one directory level below the shallowest code file of
                    // its module earns a point: if a module's shallowest file is "a/b.kt",
                    // "a/c/d.kt" still scores.
                    if (file.path.count { c -> c == '/' } <= (shallowest[file.module] ?: 0) + 1) score += 1
                    if (file.fanOut >= fanOut) score += 1
                    if (file.fanIn <= fanIn) score += 1
                }
                file.path to score
            }
        }

        /** Order for a first read: nearest each strong entry, out. */
        internal fun readingOrder(
            files: Map<String, MapFile>, links: List<MapLink>, entries: List<FlowEntry>,
        ): Pair<List<String>, Map<String, Int>> {
            val outgoing = links.groupBy { it.from }.mapValues { (_, l) ->
                l.sortedWith(CodeMapCompanionReadingOrderLambdaInlinedSortedByDescendingClosure1x1()).map { it.to }
            }
            val comparator = CodeMapCompanionReadingOrderInlinedCompareByDescendingClosure()
            // Scored code files come first, then entry files; duplicates and paths outside files
            // are dropped and at most 8 starts are kept.
            val starts = (files.values.filter { it.category == "code" && it.entryScore > 0 }
                .sortedWith(CodeMapCompanionReadingOrderInlinedThenByDescendingClosure(comparator))
                .map { it.path } + entries.map { it.file })
                .distinct().filter { it in files }.take(8)
            val order = mutableListOf<String>()
            val seen = LinkedHashSet<String>()
            val depths = LinkedHashMap<String, Int>()
            // Breadth-first from each start, so nearer files come before farther ones and no file
            // appears twice.
            starts.forEachIndexed { i, start ->
                if (!seen.add(start)) return@forEachIndexed
                // Depths are recorded only for the walk from the first start, so they are call
                // distances from that one file; later starts only extend the order.
                order += start; if (i == 0) depths[start] = 0
                var frontier = listOf(start); var depth = 0
                while (frontier.isNotEmpty()) {
                    depth++
                    frontier = frontier.flatMap { outgoing[it].orEmpty() }.filter { seen.add(it) }
                    order += frontier
                    if (i == 0) frontier.forEach { depths[it] = depth }
                }
            }
            return order to depths
        }

        /**
         * Groups linked code files by label propagation; keeps groups of 2 to 12 files,
         * at most 12 of them.
         */
        internal fun clusters(files: Map<String, MapFile>, links: List<MapLink>): List<List<String>> {
            // Clusters are found on an undirected graph of code files only.
            val graph = SimpleGraph<String, DefaultEdge>(DefaultEdge::class.java)
            for (link in links) {
                val from = link.from
                val to = link.to
                if (files[from]?.category != "code" || files[to]?.category != "code") continue
                graph.addVertex(from)
                graph.addVertex(to)
                // SimpleGraph forbids self-loops, so a link from a file to itself adds only the
                // vertex; links in both directions collapse into one undirected edge.
                if (from != to) graph.addEdge(from, to)
            }
            // Fewer than two linked code files cannot form a group of 2 or more.
            if (graph.vertexSet().size < 2) return emptyList()
            // The fixed seed makes the clustering repeatable for the same links; if clustering
            // throws, the map simply has no clusters.
            val groups = runCatching { LabelPropagationClustering(graph, Random(7)).clustering.clusters }.getOrDefault(emptyList())
            val comparator = CodeMapCompanionClustersInlinedCompareByDescendingClosure()
            // Members are sorted by path; only groups of 2 to 12 files survive, and at most 12
            // groups.
            return groups.map { it.sorted() }
                .filter { it.size in 2..12 }
                .sortedWith(CodeMapCompanionClustersInlinedThenByClosure(comparator))
                .take(12)
        }

        /**
         * Dependency cycles: strongly connected components of more than one node,
         * at most 20 of them.
         */
        internal fun cycles(nodes: Collection<String>, links: List<MapLink>): List<List<String>> {
            val graph = DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge::class.java)
            nodes.forEach { graph.addVertex(it) }
            // An incoming Set is used as is for membership checks; other collections are copied
            // into a hash set.
            val members = nodes as? Set<String> ?: nodes.toHashSet()
            // Links with an end outside nodes are skipped so no edge is added to an unknown
            // vertex.
            links.forEach { if (it.from in members && it.to in members) graph.addEdge(it.from, it.to) }
            // A file linking to itself forms a component of size 1, so self-links never count as
            // cycles.
            return KosarajuStrongConnectivityInspector(graph).stronglyConnectedSets()
                .filter { it.size > 1 }
                .map { it.sorted() }
                .sortedWith(CodeMapCompanionCyclesInlinedSortedByDescendingClosure())
                .take(20)
        }
    }
}
