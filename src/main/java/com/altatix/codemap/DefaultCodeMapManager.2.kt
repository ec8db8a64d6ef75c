package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.client.response.CodeMapResponse
import com.altatix.client.response.FileInsightResponse
import com.altatix.client.response.InspectFocusResponse
import com.altatix.client.response.InspectResponse
import com.altatix.client.response.MapEdge
import com.altatix.client.response.MapNode
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultCodeMapManager(
    internal val store: CodeMapStore,
    internal val models: AiModels?,
    private val focusAnswers: FocusAnswers,
) : CodeMapManager, AutoCloseable {
    /** The file view of a scope: its most connected files, their links, and stubs for the modules they reach. */
    internal fun files(
        map: CodeMap,
        scope: String,
        limit: Int,
        insights: Map<String, StoredInsight>,
    ): CodeMapResponse {
        val inScope = map.files.values.filter { scope.isEmpty() || it.path.startsWith("$scope/") || it.module == scope }
        val shown = inScope.sortedWith(compareBy<MapFile> { it.productive }.thenByDescending { it.fanIn + it.fanOut }.thenBy { it.depth }).take(limit)
        val ids = shown.map { it.path }.toSet()

        val nodes = shown.map { node(map, it, insights) }.toMutableList()
        val edges = mutableListOf<MapEdge>()
        val outside = linkedMapOf<Pair<String, String>, MapLink>()
        map.fileLinks.forEach { link ->
            val iF = link.from in ids; val iT = link.to in ids
            when {
                iF && iT -> edges.add(edge(link))
                iF -> filesFold(outside, "file:${link.from}" to "outside:${map.files[link.to]?.module}", link)
                iT -> filesFold(outside, "outside:${map.files[link.from]?.module}" to "file:${link.to}", link)
            }
        }
        // Stubs name only the modules the drawn files actually reach, not the index's full out-set.
        outside.keys.flatMap { listOf(it.first, it.second) }.filter { it.startsWith("outside:") }.distinct().forEach { stub ->
            val dir = stub.removePrefix("outside:")
            nodes.add(MapNode(id = stub, kind = "outside", name = map.moduleLabel(dir), path = dir, layer = "core",
                productive = map.files.values.count { it.module == dir }))
        }
        outside.forEach { (ends, link) -> edges.add(edge(link, id = "o:${ends.first}>${ends.second}", from = ends.first, to = ends.second)) }

        return CodeMapResponse(
            root = map.root,
            snapshot = map.snapshot,
            level = "file",
            scope = scope,
            nodes = nodes,
            edges = edges,
            layers = map.layers(),
            cycles = map.fileCycles.filter { c -> c.all { it in ids } }.map { c -> c.map { "file:$it" } },
            truncated = inScope.size > shown.size,
            notes = listOfNotNull(
                ("Showing the ${shown.size} most connected of ${inScope.size} files. Open a module or folder to see the rest.")
                    .takeIf { inScope.size > shown.size },
            ),
        )
    }

    private fun notes(map: CodeMap, insights: Map<String, StoredInsight>): List<String> = listOfNotNull(
        "No links between files yet: no file calls another or names its types.".takeIf { map.fileLinks.isEmpty() },
        map.fileLinks.count { it.calls == 0 }.takeIf { it > 0 }
            ?.let { "$it links are through types alone (a parameter, a field, an import), drawn lighter than calls." },
        "${map.leftOut} calls matched only by a common name, or into a module no typed call reaches, are left out as unreliable."
            .takeIf { map.leftOut > 0 },
        "Files are not explained yet. Explain this codebase writes a summary per file with your AI model."
            .takeIf { insights.isEmpty() },
    )

    private fun node(map: CodeMap, f: MapFile, insights: Map<String, StoredInsight>) = MapNode(
        id = "file:${f.path}", kind = "file", name = f.path.substringAfterLast('/'), path = f.path,
        layer = map.layerOf(f), category = f.category, language = f.language,
        lines = f.lines, symbols = f.symbols, fanIn = f.fanIn, fanOut = f.fanOut, entryScore = f.entryScore, depth = f.depth,
        cluster = f.cluster, insight = insight(f, insights),
    )
    private fun edge(
        link: MapLink,
        id: String = "f:${link.from}>${link.to}",
        from: String = "file:${link.from}",
        to: String = "file:${link.to}",
    ) = MapEdge(id = id, from = from, to = to, calls = link.calls, confidence = link.confidence, examples = link.examples, kind = link.kind, references = link.references, referenceExamples = link.referenceExamples)

    /** Attaches the stored explanation, flagging it stale when its file changed under it. */
    private fun insight(f: MapFile, insights: Map<String, StoredInsight>): FileInsightResponse? {
        val stored = insights[f.path] ?: return null
        return FileInsightResponse(
            summary = stored.summary, tags = stored.tags, complexity = stored.complexity,
            note = stored.note, stale = f.hash != null && stored.hash != f.hash, model = stored.model,
        )
    }

    /** The stored explanation of one file, null when none exists. */
    override suspend fun insight(path: String): FileInsightResponse? = withContext(Dispatchers.IO) {
        val map = current()
        map.files[path]?.let { insight(it, store.insights(map.root)) }
    }

    /** Runs the inspection on the IO dispatcher. */
    override suspend fun inspect(path: String, folder: Boolean, section: String, stale: Boolean): InspectResponse? =
        withContext(Dispatchers.IO, DefaultCodeMapManagerInspectClosure2(stale, this@DefaultCodeMapManager, path, folder, section))

    /** Answers a question about a file or folder; the AI model is passed only when it is available. */
    override suspend fun focus(path: String, folder: Boolean, focus: String): InspectFocusResponse {
        val asked = focus.trim().replace(Regex("\\s+"), " ")
        if (asked.isEmpty()) throw WorkspaceException(400, "Say what to focus on.")
        return focusAnswers.answer(current(), path.trim('/'), folder, asked, models?.takeIf { it.settings.available })
    }

}
