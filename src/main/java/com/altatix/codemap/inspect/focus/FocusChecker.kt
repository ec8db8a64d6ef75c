/*
 * Turns the model's parsed focus-mode reply into typed sections and blocks, keeping only what
 * matches the current InspectPage, the CodeMap and the workspace. sections returns one entry for
 * each key of page.sections, in that key order, and drops unknown section names and marks that
 * don't belong to the section. blocks sends each entry through block by its "kind", drops any
 * entry that fails a check, and keeps at most MAX_BLOCKS of the rest. block suspends because it
 * resolves symbols and source lines through WorkspaceManager.
 */
package com.altatix.codemap.inspect.focus

import com.altatix.ai.ModelJson
import com.altatix.client.response.FocusSection
import com.altatix.client.response.WidgetResponse
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CodeBlock
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.GraphBlockEdge
import com.altatix.client.response.block.GraphBlockNode
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.PathBlock
import com.altatix.client.response.block.PathStep
import com.altatix.client.response.block.WidgetBlock
import com.altatix.codemap.CodeMap
import com.altatix.codemap.inspect.LayerTones
import com.altatix.workspace.WorkspaceManager
import tools.jackson.databind.JsonNode
import java.util.Locale

/**
 * Checks and clamps the model's focus-mode output, dropping anything that does
 * not match the page or the code map.
 */
internal class FocusChecker(
    private val page: InspectPage,
    private val map: CodeMap,
    private val workspace: WorkspaceManager,
) {
    /** Every known section, in fixed order — filled in with a quiet fallback where the model skipped it. */
    fun sections(reply: JsonNode?): List<FocusSection> {
        val known = page.sections.keys
        val chosen =
            ModelJson
                .array(reply, "sections")
                .mapNotNull { node ->
                    val name =
                        ModelJson.text(node, "section", 40)?.lowercase(Locale.ROOT)?.takeIf { it in known }
                            ?: return@mapNotNull null
                    // Marks are matched only against ids of items in this same section, so an id
                    // from another section is dropped.
                    val shown = page.items.filter { it.section == name }.map { it.id }.toSet()
                    val marks = ModelJson.strings(node, "marks").filter { it in shown }.distinct()
                    val line = ModelJson.text(node, "line", LINE)
                    // The line is kept only when at least one mark survives, so a section with no
                    // marks gets no line.
                    FocusSection(name, marks, if (marks.isNotEmpty()) line else null)
                }.associateBy { it.section }
        // associateBy keeps the last reply entry for a repeated section name, and any known
        // section the reply skipped gets a default FocusSection.
        return known.map { chosen[it] ?: FocusSection(it) }
    }

    /**
     * Every entry is built before trimming, so invalid entries don't take slots but still cost
     * their workspace lookups.
     */
    suspend fun blocks(reply: JsonNode?): List<Block> =
        ModelJson
            .array(reply, "blocks")
            .mapNotNull { block(it) }
            .take(MAX_BLOCKS)

    private suspend fun block(node: JsonNode): Block? =
        when (ModelJson.text(node, "kind", 30)) {
            "activity_diagram" -> {
                val symbol = ModelJson.text(node, "symbol", 200)?.let { workspace.node(it) }
                symbol?.let {
                    WidgetBlock(WidgetResponse("focus-activity-${it.id}", "activity_diagram", it.label, mapOf("symbolId" to it.id)))
                }
            }
            "code" -> {
                // The file must be in the code map and have a non-null language there.
                val file = ModelJson.text(node, "file", 400)?.takeIf { map.files[it]?.language != null } ?: return null
                val start = node.get("startLine")?.takeIf { it.isNumber }?.asInt()
                val end = node.get("endLine")?.takeIf { it.isNumber }?.asInt()
                // The span may be at most MAX_CODE_LINES + 1 lines long: startLine 10 with endLine
                // 70 passes, but endLine 71 is rejected.
                if (start == null || end == null || start < 1 || end < start || end - start > MAX_CODE_LINES) return null
                val span = workspace.lines(file, start, end) ?: return null
                // Rejected when the workspace returns a span that ends before the requested
                // endLine, for example when the file is shorter.
                if (span.endLine < end) return null
                CodeBlock(file, span.startLine, span.endLine, span.text, span.language, title = ModelJson.text(node, "title", 80))
            }
            "list" -> {
                // Ids with no page item are skipped, and each id uses the row of its first item.
                val rows = ModelJson.strings(node, "items").distinct().mapNotNull { page.byId[it]?.firstOrNull()?.row }
                rows.takeIf { it.isNotEmpty() }?.let { ListBlock(it) }
            }
            "path" -> {
                // Any unresolved symbol makes block return null, so the whole path is dropped
                // rather than shortened.
                val nodes = ModelJson.strings(node, "symbols").map { workspace.node(it) ?: return null }
                val steps =
                    nodes.map { flow ->
                        PathStep(
                            name = listOf(flow.owner, flow.label).filter { it.isNotEmpty() }.joinToString("."),
                            file = flow.file,
                            line = flow.startLine,
                            symbolId = flow.id,
                        )
                    }
                if (steps.size >= 2) PathBlock(steps) else null
            }
            "graph" -> {
                val files = ModelJson.strings(node, "files").distinct()
                // There must be 2 to MAX_GRAPH_FILES distinct files, all of them known to the code
                // map.
                if (files.size !in 2..MAX_GRAPH_FILES || files.any { it !in map.files }) return null
                val tones = LayerTones(map.layers())
                val set = files.toSet()
                val edges =
                    map.fileLinks
                        .filter { it.from in set && it.to in set }
                        .map { GraphBlockEdge("file:${it.from}", "file:${it.to}", it.calls) }
                        .takeIf { it.isNotEmpty() } ?: return null
                val nodes =
                    files.map { f ->
                        GraphBlockNode(
                            "file:$f",
                            f.substringAfterLast('/'),
                            null,
                            tone = tones.of(map.layerOf(map.files.getValue(f))),
                            file = f,
                            kind = "part",
                        )
                    }
                GraphBlock(nodes, edges)
            }
            else -> null
        }

    companion object {
        const val MAX_BLOCKS = 3
        private const val MAX_CODE_LINES = 60
        private const val MAX_GRAPH_FILES = 12
        private const val LINE = 240
    }
}
