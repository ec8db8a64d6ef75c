package com.altatix.client.response

/** One call or type use behind a map edge: where it is and what it reaches. */
data class MapCallSite(
    val file: String,
    val line: Int,
    val caller: String,
    val callee: String,
    val calleeFile: String,
    val calleeLine: Int = 0,
)

/** A layer of the code (named by the AI or by path rules) and how many files it holds. */
data class MapLayer(
    val id: String,
    val name: String,
    val description: String,
    val evidence: String,
    val files: Int,
    val prefixes: List<String> = emptyList(),
)

/** The stored AI explanation of one file; stale when the file changed since. */
data class FileInsightResponse(
    val summary: String,
    val tags: List<String>,
    val complexity: String?,
    val note: String?,
    val stale: Boolean,
    val model: String?,
)

/** A box on the code map: a file, a module, or a stub for the outside. */
data class MapNode(
    val id: String,
    val kind: String,
    val path: String,
    val name: String? = null,
    val level: String? = null,
    val layer: String? = null,
    val category: String? = null,
    val language: String? = null,
    val lines: Int = 0,
    val fileCount: Int = 0,
    val symbols: Int = 0,
    val fanIn: Int = 0,
    val fanOut: Int = 0,
    val entryScore: Int = 0,
    val depth: Int? = null,
    val cluster: Int? = null,
    val insight: FileInsightResponse? = null,
    val productive: Int = 0,
    val kindBreakdown: Map<String, Int> = emptyMap(),
)

/** An arrow on the code map: the calls and type references from one box to another, with examples. */
data class MapEdge(
    val id: String,
    val from: String,
    val to: String,
    val calls: Int,
    val confidence: String,
    val examples: List<MapCallSite>,
    val kind: String,
    val references: Int,
    val referenceExamples: List<MapCallSite>,
)

/** One view of the code map: its boxes, arrows, cycles and layers. */
data class CodeMapResponse(
    val root: String,
    val snapshot: String?,
    val level: String,
    val scope: String,
    val nodes: List<MapNode>,
    val edges: List<MapEdge>,
    val layers: List<MapLayer>,
    val cycles: List<List<String>>,
    val notes: List<String>,
    val truncated: Boolean = false,
    val rebuilding: Boolean = false,
)

/** One file on the map with its links, symbols, tests, cluster and layer. */
data class MapFileResponse(
    val file: MapNode,
    val imports: List<MapEdge>,
    val referencedBy: List<MapEdge>,
    val symbols: List<SymbolResponse>,
    val tests: List<String>,
    val cluster: List<String>,
    val layer: MapLayer?,
)

/** The chain of files that joins two files, or a note on why there is none. */
data class MapPathResponse(val from: String, val to: String, val files: List<String>, val edges: List<MapEdge>, val note: String? = null)

/** One stop of the guided tour: what to look at and where to open it. */
data class MapTourStep(
    val id: String,
    val title: String,
    val detail: String,
    val files: List<String>,
    val anchorFile: String,
    val anchorLine: Int,
    val anchorSymbolId: String?,
)

/** The guided tour, built from the map or written by the AI. */
data class MapTourResponse(
    val steps: List<MapTourStep>,
    val source: String? = null,
    val model: String? = null,
    val stale: Boolean = false,
    val mode: String? = null,
    val narration: List<String> = emptyList(),
)

/** A file whose explanation matches a search. */
data class MapSearchHit(val path: String, val summary: String)

/** A business rule of a domain, with where the code holds it when known. */
data class MapRule(val text: String, val file: String? = null, val line: Int? = null)

/** One function along a flow. */
data class MapFlowStep(val symbolId: String, val name: String, val qualifiedName: String, val file: String, val line: Int)

/** A flow through the code from one entry point, with its steps. */
data class MapFlow(
    val id: String,
    val name: String,
    val summary: String,
    val entryId: String,
    val entryLabel: String,
    val file: String,
    val line: Int,
    val trigger: String,
    val steps: List<MapFlowStep>,
    val stale: Boolean = false,
)

/** A business domain: its entities, rules, who it works with and its flows. */
data class MapDomain(
    val id: String,
    val name: String,
    val summary: String,
    val entities: List<String>,
    val rules: List<MapRule>,
    val interactions: List<String>,
    val flows: List<MapFlow>,
)

/** The domain map and what was said about how it was made. */
data class DomainMapResponse(
    val domains: List<MapDomain>,
    val message: List<String> = emptyList(),
    val source: String? = null,
    val model: String? = null,
    val stale: Boolean = false,
    val generatedAt: String? = null,
)

/** Where the Explain this codebase run stands: its counts, tokens, cost and model. */
data class ExplainStatusResponse(
    val state: String,
    val requestId: String? = null,
    val reason: String? = null,
    val total: Int = 0,
    val done: Int = 0,
    val filesTotal: Int = 0,
    val filesDone: Int = 0,
    val filesStale: Int = 0,
    val filesPending: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val estimatedCostUsd: Double? = null,
    val model: String? = null,
    val aiAvailable: Boolean = false,
    val root: String? = null,
)

/** A file a change touches or reaches, how many calls away, through which function. */
data class ImpactFile(
    val path: String,
    val level: Int,
    val layer: String,
    val functions: List<String>,
    val via: String? = null,
    val line: Int?,
)

/** Changed and reached files of one layer. */
data class ImpactCount(val layer: String, val changed: Int, val affected: Int) {
    /** Every file of the layer the change touches or reaches. */
    val files: Int get() = changed + affected
}

/** What a change touches and what calls reach it, by file, test and layer. */
data class ImpactResponse(
    val label: String,
    val base: String? = null,
    val head: String? = null,
    val changed: List<ImpactFile>,
    val affected: List<ImpactFile>,
    val tests: List<String>,
    val layers: List<ImpactCount>,
    val notes: List<String>,
)
