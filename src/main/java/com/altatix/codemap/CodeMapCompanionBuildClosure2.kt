/*
 * Builds a whole CodeMap from one call graph, the file tree, the index results, type references
 * and flow entries. The set of paths is settled first: categories, dropped "other" files, then
 * modules. Next come the calls and references judged reliable. Four async jobs in [scope] turn
 * these into file and module links. Three more compute clusters and file and module cycles while
 * this coroutine scores entries and works out the reading order. Each job reads only values that
 * are already final, and each result is awaited just before it is used.
 */
package com.altatix.codemap

import com.altatix.client.response.FlowEntry
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.TypeLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * The body of [CodeMap.build]: one [MapFile] per tree path, the file and module links (calls and type
 * references), fan-in and fan-out, entry scores, the reading order, clusters and cycles.
 * [previous] is the map this one replaces; nothing of it is carried over.
 */
internal class CodeMapCompanionBuildClosure2(
    private val graph: GraphResponse,
    private val tree: List<String>,
    previous: CodeMap?,
    private val indexed: List<IndexedFileResponse>,
    private val references: List<TypeLink>,
    private val entries: List<FlowEntry>,
    private val root: String,
    private val snapshot: String?,
    private val namedLayers: List<NamedLayer>,
) : suspend (CoroutineScope) -> CodeMap {
    override suspend fun invoke(scope: CoroutineScope): CodeMap {
        // If a path is indexed twice, the later record wins.
        val byPath = indexed.associateBy { it.path }
        // Every indexed file is mapped; of the files no index reads and no rule names, only the first few hundred.
        val categories = LinkedHashMap<String, String>()
        (tree + byPath.keys).distinct().forEach { categories[it] = PathRules.category(it, indexed = it in byPath) }
        // Insertion order (tree paths first, then index-only paths) decides which "other" paths
        // stay. For example, if the limit were 2 and a, b and c were "other", only c would be
        // removed.
        val others = categories.filterValues { it == "other" }.keys.drop(CodeMap.MAX_OTHER_FILES)
        others.forEach { categories.remove(it) }
        // This is a live view of the map's keys, so the removals above must finish before the view
        // is used. Nothing changes the map afterwards.
        val paths = categories.keys
        val moduleDirs = PathRules.moduleDirs(paths)
        val moduleOf = paths.associateWith { PathRules.moduleOf(it, moduleDirs) }

        val functions = graph.nodes.associateBy { it.id }
        val calls = CodeMap.reliable(graph, functions, moduleOf)
        val typed = CodeMap.reliableReferences(references, calls, functions, moduleOf)
        // Every call edge of type "call" in the graph, less the calls kept as reliable; the map
        // reports this count.
        val leftOut = graph.edges.count { it.type == "call" } - calls.size

        // The link jobs only read immutable inputs, so they can run side by side.
        val fileCalls = scope.async(block = CodeMapCompanionBuildFileCallsClosure2x1(calls, functions, paths))
        val fileReferences = scope.async(block = CodeMapCompanionBuildFileReferencesClosure2x1(typed, paths))
        val moduleCalls = scope.async(block = CodeMapCompanionBuildModuleCallsClosure2x1(calls, functions, paths, moduleOf))
        val moduleReferences = scope.async(block = CodeMapCompanionBuildModuleReferencesClosure2x1(typed, paths, moduleOf))
        val fileLinks = CodeMap.merge(fileCalls.await(), fileReferences.await())
        val moduleLinks = CodeMap.merge(moduleCalls.await(), moduleReferences.await())
        // Only links with at least one call feed clustering, file cycles and the reading order;
        // type-only links do not.
        val callLinks = fileLinks.filter { it.calls > 0 }

        // Counts per path; a path missing from a count gets 0 below.
        val symbols = CodeMapCompanionBuildInvokeSuspendInlinedGroupingByClosure2x1(functions.values).eachCount()
        val fanIn = CodeMapCompanionBuildInvokeSuspendInlinedGroupingByClosure2x2(fileLinks).eachCount()
        val fanOut = CodeMapCompanionBuildInvokeSuspendInlinedGroupingByClosure2x3(fileLinks).eachCount()
        // Each kept path gets one MapFile. A file no index read has no language or hash and 0
        // lines.
        val base = categories.entries.associate { (path, category) ->
            val read = byPath[path]
            path to MapFile(
                path = path,
                language = read?.language,
                lines = read?.lines ?: 0,
                hash = read?.hash,
                category = category,
                module = moduleOf.getValue(path),
                pathLayer = PathRules.layerOf(path, category),
                symbols = symbols[path] ?: 0,
                fanIn = fanIn[path] ?: 0,
                fanOut = fanOut[path] ?: 0,
            )
        }

        // Clustering and cycles need only the base files, paths and links, so they start before
        // entry scores are known.
        val clustering = scope.async(block = CodeMapCompanionBuildClusteringClosure2x1(base, callLinks))
        val fileCycling = scope.async(block = CodeMapCompanionBuildFileCyclingClosure2x1(paths, callLinks))
        val moduleCycling = scope.async(block = CodeMapCompanionBuildModuleCyclingClosure2x1(moduleDirs, moduleLinks))

        val scores = CodeMap.entryScores(base.values, entries)
        // A file with no score is given 0.
        val scored = base.mapValues { (path, f) -> f.copy(entryScore = scores[path] ?: 0) }
        val (readingOrder, depths) = CodeMap.readingOrder(scored, callLinks, entries)
        val clusters = clustering.await()
        // Each path maps to the index of its cluster. If a path were in two clusters, toMap would
        // keep the later index.
        val clusterOf = clusters.withIndex().flatMap { (i, c) -> c.map { it to i } }.toMap()
        // Depth and cluster stay null for files that the reading order or the clusters do not
        // reach.
        val files = scored.mapValues { (path, f) -> f.copy(depth = depths[path], cluster = clusterOf[path]) }

        return CodeMap(
            root = root,
            snapshot = snapshot,
            files = files,
            modules = moduleDirs,
            fileLinks = fileLinks,
            moduleLinks = moduleLinks,
            functions = functions,
            entries = entries,
            readingOrder = readingOrder,
            clusters = clusters,
            fileCycles = fileCycling.await(),
            moduleCycles = moduleCycling.await(),
            namedLayers = namedLayers,
            leftOut = leftOut,
        )
    }
}
