package com.altatix.client.response.block

import com.altatix.client.response.WidgetResponse

/** One block of a page: text, a list, a graph, code, facts, a heading, a callout, a path or a widget. */
sealed interface Block

/** A boxed note (a warning), optionally pointing at the lines it comes from. */
data class CalloutBlock(
    val text: String,
    val kind: String = "info",
    val detail: String? = null,
    val sourceFile: String? = null,
    val sourceStart: Int? = null,
    val sourceEnd: Int? = null,
) : Block

/** Lines of code from a file. */
data class CodeBlock(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val language: String?,
    val title: String? = null,
) : Block

/** One counted fact: a label, a value, its unit and a tone. */
data class Fact(val label: String, val value: String, val unit: String? = null, val tone: String? = null)

/** A row of facts. */
data class FactsBlock(val facts: List<Fact>) : Block

/** A box of a graph: a file, a folder or a symbol. */
data class GraphBlockNode(
    val id: String,
    val label: String,
    val detail: String? = null,
    val tone: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val kind: String? = null,
    val path: String? = null,
    val lines: Int = 0,
    val side: String? = null,
    val caretLine: Int? = null,
    val folder: Boolean = false,
    val weight: Int = 0,
    val role: String? = null,
    val group: String? = null,
)

/** An arrow of a graph, as thick as its weight. */
data class GraphBlockEdge(val from: String, val to: String, val weight: Int, val kind: String? = null)

/** A frame around boxes of a graph. */
data class GraphBlockGroup(val id: String, val label: String, val tone: String)

/** A graph of boxes and arrows. */
data class GraphBlock(
    val nodes: List<GraphBlockNode>,
    val edges: List<GraphBlockEdge>,
    val groups: List<GraphBlockGroup> = emptyList(),
    val orientation: String? = null,
    val expand: List<String> = emptyList(),
    val rankDir: String? = null,
    val interactive: Boolean = false,
) : Block

/** A section heading, with a count and a line under it. */
data class HeadingBlock(val title: String, val count: Int? = null, val detail: String? = null) : Block

/** One row of a list: a file, a symbol, a library or a link, with what the page can do with it. */
data class ListRow(
    val label: String,
    val detail: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val kind: String? = null,
    val id: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val symbolId: String? = null,
    val icon: String? = null,
    val metric: Int? = null,
    val metricWidth: Double? = null,
    val tag: String? = null,
    val depth: Int = 0,
    val blastRadiusId: String? = null,
    val target: String? = null,
    val count: Int? = null,
    val bar: Double? = null,
    val usagesOf: String? = null,
    val meta: String? = null,
    val href: String? = null,
    val url: String? = null,
    val sequence: String? = null,
)

/** A list of rows, with how many were left out and a line under it. */
data class ListBlock(val rows: List<ListRow>, val hidden: Int = 0, val footer: String? = null, val note: String? = null) : Block

/** One function along a call path. */
data class PathStep(val name: String, val file: String, val line: Int, val symbolId: String)

/** A call path, one function a step. */
data class PathBlock(val steps: List<PathStep>) : Block

/** A paragraph, with the state and model of the AI that wrote it. */
data class TextBlock(
    val text: String,
    val statusDot: String? = null,
    val model: String? = null,
    val stale: Boolean = false,
    val style: String? = null,
    val source: String? = null,
) : Block

/** A diagram the page draws itself. */
data class WidgetBlock(val widget: WidgetResponse) : Block
