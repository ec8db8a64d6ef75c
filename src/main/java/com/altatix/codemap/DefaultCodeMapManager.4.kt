package com.altatix.codemap

import com.altatix.client.Json
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.MapEdge
import com.altatix.client.response.MapFileResponse
import com.altatix.client.response.MapPathResponse
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.MapTourStep
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultCodeMapManager(
    internal val workspace: WorkspaceManager,
    internal val store: CodeMapStore,
    private val scope: CoroutineScope,
    private val explanation: ExplainRun,
) : CodeMapManager, AutoCloseable {

    // ── queries ──────────────────────────────────────────────────────────

    override suspend fun file(path: String): MapFileResponse? = withContext(Dispatchers.IO) {
        val map = current()
        val f = map.files[path] ?: return@withContext null
        val insights = store.insights(map.root)
        val layer = map.layerOf(f)
        MapFileResponse(
            file = node(map, f, insights),
            imports = map.outgoing[path].orEmpty()
                .sortedWith(DefaultCodeMapManagerFileInvokeSuspendInlinedSortedByDescendingClosure2x1())
                .map(::edge),
            referencedBy = map.incoming[path].orEmpty()
                .sortedWith(DefaultCodeMapManagerFileInvokeSuspendInlinedSortedByDescendingClosure2x2())
                .map(::edge),
            symbols = if (f.language != null) workspace.outline(path) else emptyList(),
            tests = map.incoming[path].orEmpty()
                .filter { it.calls > 0 && map.files[it.from]?.category == "test" }
                .map { it.from },
            cluster = (f.cluster?.let { map.clusters[it] } ?: emptyList()) - path,
            layer = map.layers().firstOrNull { it.id == layer },
        )
    }

    override suspend fun path(from: String, to: String): MapPathResponse? = withContext(Dispatchers.IO) {
        val map = current()
        map.path(from, to)?.let { return@withContext MapPathResponse(from, to, it, hops(map, it)) }
        // No forward chain: report the reverse one, if any.
        map.path(to, from)?.let { back ->
            return@withContext MapPathResponse(
                from = to,
                to = from,
                files = back,
                edges = hops(map, back),
                note = "${from.substringAfterLast('/')} does not reach " +
                    "${to.substringAfterLast('/')}; this is the way back.",
            )
        }
        MapPathResponse(from, to, emptyList(), emptyList(), "No chain of calls joins these two files either way.")
    }

    private fun hops(map: CodeMap, files: List<String>): List<MapEdge> = files.zipWithNext()
        .mapNotNull { (a, b) -> map.outgoing[a]?.firstOrNull { it.to == b }?.let(::edge) }

    override suspend fun tour(): MapTourResponse = withContext(Dispatchers.IO) {
        val map = current()
        // A stored tour is used only if at least three of its steps still point at known files.
        store.document(map.root, "tour")?.let { stored ->
            runCatching {
                Json.mapper.readValue(stored.body, Array<MapTourStep>::class.java).toList()
            }.getOrDefault(emptyList())
                .mapNotNull { step ->
                    val files = step.files.filter { map.files.containsKey(it) }
                    if (files.isEmpty()) null else step.copy(files = files, anchorFile = files.first())
                }
                .takeIf { it.size >= 3 }
                ?.let {
                    return@withContext MapTourResponse(
                        steps = it,
                        source = "ai",
                        model = stored.model,
                        stale = stored.fingerprint != tourFingerprint(map),
                    )
                }
        }
        MapTour.build(map)
    }

    override suspend fun explainStatus(): ExplainStatusResponse = explanation.status()

}
