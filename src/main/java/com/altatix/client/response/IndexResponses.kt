package com.altatix.client.response

/** A symbol in the call graph: a function or a type, with where it is written. */
data class FlowNode(
    val id: String,
    val label: String,
    val owner: String,
    val file: String,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
)

/** One call between two symbols, with how sure the index is of its target. */
data class FlowEdge(val from: String, val to: String, val type: String, val confidence: String, val line: Int)

/** A function the index takes for an entry point, with how much it reaches and why it was chosen. */
data class FlowEntry(val symbolId: String, val label: String, val file: String, val line: Int, val reach: Int, val why: String)

/** The call graph: its functions and types, and the calls between them. */
data class GraphResponse(val nodes: List<FlowNode>, val edges: List<FlowEdge>)

/** One file the index has read: its language, size, content hash and symbol count. */
data class IndexedFileResponse(val path: String, val language: String?, val lines: Int, val hash: String?, val symbols: Int)

/** Where the index of one folder stands: its state, the snapshot it was built at, and its root. */
data class IndexStatusResponse(val state: String, val snapshot: String?, val root: String)

/** One search match: the file and, when it falls in one, the symbol. */
data class SearchHit(val file: String, val symbolId: String?, val startLine: Int, val endLine: Int)

/** A use of one type by another: a parameter, a field, an import. */
data class TypeLink(
    val from: String,
    val to: String,
    val toId: String?,
    val name: String,
    val line: Int,
    val kind: String,
    val confidence: String,
)

/** A symbol of a file's outline. */
data class SymbolResponse(
    val id: String,
    val name: String,
    val owner: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String,
)

/** A diagram the page draws itself, named by kind and its parameters. */
data class WidgetResponse(val id: String, val kind: String, val title: String, val params: Map<String, String>)
