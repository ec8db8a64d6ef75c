package com.altatix.client.response

/** A line (or a missing file) that a health card rests on. */
data class HealthEvidence(val file: String, val line: Int?, val text: String, val found: Boolean = true)

/** A person's ruling as shown on a card; to look at again when the evidence changed under it. */
data class HealthRuling(
    val verdict: String,
    val note: String?,
    val file: String?,
    val line: Int?,
    val at: Long,
    val by: String?,
    val lookAgain: Boolean,
)

/** One health card: a guardrail or a measure of one project, its value, evidence and what to add next. */
data class HealthCard(
    val id: String,
    val kind: String,
    val title: String,
    val evidence: List<HealthEvidence>,
    val layer: String,
    val project: String,
    val value: Double,
    val prevents: String? = null,
    val add: String? = null,
    val next: String? = null,
    val count: Int? = null,
    val stage: String? = null,
    val top: String? = null,
    val ruling: HealthRuling? = null,
    val counts: Boolean = true,
)

/** One of the five health layers: its weight, score, verdict, and how many of its cards are in place. */
data class HealthLayer(
    val id: String,
    val name: String,
    val weight: Int,
    val score: Double?,
    val verdict: String,
    val solid: Int,
    val total: Int,
    val note: String?,
)

/** One project of the folder, its ecosystem, size and score. */
data class HealthProject(
    val id: String,
    val name: String,
    val dir: String,
    val ecosystem: String,
    val lines: Int,
    val score: Int?,
    val kind: String,
    val toolchain: String? = null,
)

/** One step of a health check run, how long it took and whether it went well. */
data class HealthStep(val id: String, val title: String, val detail: String, val millis: Long? = null, val ok: Boolean = true)

/** Something a person told the health check to remember. */
data class HealthInput(val id: String, val text: String, val at: Long, val by: String?)

/** The health of the codebase: its score, layers, projects, cards, first step and the AI guides it found. */
data class HealthResponse(
    val root: String,
    val snapshot: String?,
    val formula: Int,
    val score: Int?,
    val layersKnown: Int,
    val layers: List<HealthLayer>,
    val projects: List<HealthProject>,
    val cards: List<HealthCard>,
    val firstStep: String?,
    val notes: List<String>,
    val agentGuides: List<OverviewAiGuide>,
    val stale: Boolean = false,
    val steps: List<HealthStep> = emptyList(),
    val computedAt: Long = 0L,
    val inputs: List<HealthInput> = emptyList(),
)
