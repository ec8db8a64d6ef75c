package com.altatix.client.response

/** Lines of a file that back a statement. */
data class KnowledgeEvidence(val file: String, val startLine: Int, val endLine: Int, val name: String? = null)

/** One sentence with the lines that back it. */
data class KnowledgeStatement(val text: String, val evidence: List<KnowledgeEvidence>)

/** A knowledge entry: a concept of the code, its statements, evidence and footprint. */
data class KnowledgeEntryResponse(
    val id: String,
    val kind: String,
    val title: String,
    val origin: String,
    val aliases: List<String>,
    val related: List<String>,
    val statements: List<KnowledgeStatement>,
    val evidence: List<KnowledgeEvidence>,
    val footprint: List<String>,
    val footprintParts: Map<String, Int>,
    val stale: Boolean,
    val model: String?,
    val updated: String,
)

/** Whether knowledge can be written, is being built, and what a run would cost. */
data class KnowledgeState(
    val available: Boolean,
    val model: String?,
    val hasAiWritten: Boolean,
    val building: Boolean,
    val stale: Int,
    val lastRun: String?,
    val estInputTokens: Long,
    val estOutputTokens: Long,
    val estUsd: Double?,
    val folderPath: String?,
    val buildError: String?,
)

/** One language of the code and how much of it there is. */
data class StartLanguage(val id: String, val files: Int, val lines: Int)

/** The counts at the top of the Start page. */
data class StartFacts(
    val files: Int,
    val codeFiles: Int,
    val codeLines: Int,
    val modules: Int,
    val tests: Int,
    val languages: List<StartLanguage>,
)

/** A layer on the Start page and how many parts it holds. */
data class StartLayer(val id: String, val name: String, val description: String, val evidence: String, val count: Int)

/** Calls and references from one part to another. */
data class StartLink(val from: String, val to: String, val calls: Int, val references: Int)

/** One part (module) of the code on the Start page. */
data class StartPart(
    val path: String,
    val name: String,
    val kind: String,
    val layer: String,
    val fileCount: Int,
    val lines: Int,
    val usedBy: Int,
    val uses: Int,
    val summary: String,
)

/** One stop of the reading path, with how long it takes to read. */
data class StartStop(
    val id: String,
    val name: String,
    val detail: String,
    val file: String,
    val line: Int,
    val part: String?,
    val files: List<String>,
    val kind: String,
    val summary: String,
    val lines: Int,
    val minutes: Int,
    val parent: String?,
    val depth: Int,
)

/** The Start page: facts, what it is about, layers, parts, reading path and knowledge entries. */
data class StartHereResponse(
    val root: String,
    val module: String,
    val snapshot: String?,
    val facts: StartFacts,
    val about: List<KnowledgeStatement>,
    val aboutState: String,
    val layers: List<StartLayer>,
    val parts: List<StartPart>,
    val partLinks: List<StartLink>,
    val readingPath: List<StartStop>,
    val readingPathMode: String,
    val entries: List<KnowledgeEntryResponse>,
    val knowledge: KnowledgeState,
)
