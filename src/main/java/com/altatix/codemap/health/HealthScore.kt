package com.altatix.codemap.health

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthLayer
import com.altatix.client.response.HealthProject
import kotlin.math.roundToInt

/**
 * Rolls the truth cards up into the dashboard.
 *
 * 1. Missing evidence is never a perfect score. A layer with no counting cards has `score = null` and
 *    a note that says so.
 * 2. The headline is weighted by project size, not a flat average.
 */
object HealthScore {
    /** Version of this rollup. */
    const val FORMULA = 1

    /**
     * Shared code (`.`) weighs this fraction of the combined project lines, floored at one line.
     */
    private const val REPOSITORY_SHARE = 0.25

    /** The "solid" bar. */
    private const val SOLID = 0.85

    /**
     * Scores below this bar are "missing"; from here up to SOLID they are "partial".
     */
    private const val MISSING = 0.35

    fun layers(cards: List<HealthCard>, projects: List<ProjectFiles>): List<HealthLayer> {
        // The layer is a project-weighted mean of project means, never a flat mean of cards.
        val weights = weights(projects)
        return HealthLayerKind.entries.map { layer ->
            val counting = cards.filter { it.layer == layer.id && it.counts }
            val weighted = score(counting, weights)
            HealthLayer(
                id = layer.id, name = layer.title, weight = layer.weight,
                score = weighted, verdict = verdict(weighted), solid = counting.count { solid(it) }, total = counting.size,
                note = if (weighted == null) "Nothing in this layer could be judged here." else null,
            )
        }
    }

    /** null when no layer could be judged at all — absence, not a perfect 100. */
    fun total(layers: List<HealthLayer>): Int? {
        val judged = layers.filter { it.score != null }
        if (judged.isEmpty()) return null
        val weight = judged.sumOf { it.weight }
        // Every score here is non-null because of the filter above.
        val earned = judged.sumOf { it.score!! * it.weight }
        return (earned / weight * 100).roundToInt()
    }

    /** One project judged on its own files and its own findings. */
    fun project(at: ProjectFiles, cards: List<HealthCard>): HealthProject {
        val mine = cards.filter { it.project == at.id }
        return HealthProject(at.id, at.name, at.dir, at.ecosystem.id, at.lines, total(layers(mine, listOf(at))), at.kind)
    }

    /** A card is solid at the solid bar, and a guardrail only once it has no next step left. */
    fun solid(card: HealthCard) = card.value >= SOLID - 1e-9 && (card.kind != "guardrail" || card.next == null)

    private fun verdict(score: Double?): String = when {
        score == null -> "unknown"
        score >= SOLID -> "solid"
        score >= MISSING -> "partial"
        else -> "missing"
    }

    /**
     * Weight is always lines. A project weights by its own lines (at least one); shared code has no
     * project of its own, so `.` weighs [REPOSITORY_SHARE] of every project's lines combined, floored
     * at one.
     */
    private fun weights(projects: List<ProjectFiles>): Map<String, Double> {
        val code = projects.filter { it.id != "." }
        val combined = code.sumOf { it.lines.coerceAtLeast(1) }.toDouble()
        // With projects of 400 and 0 lines, the combined weight is 401, so `.` weighs 100.25. With
        // no projects, `.` still weighs 1.
        val weight = mapOf("." to (combined * REPOSITORY_SHARE).coerceAtLeast(1.0))
        return code.associate { it.id to (it.lines.coerceAtLeast(1)).toDouble() } + weight
    }

    /** Project-weighted mean of the project means, so no project counts by how many checks it has run. */
    private fun score(cards: List<HealthCard>, weights: Map<String, Double>): Double? {
        if (cards.isEmpty()) return null
        val byProject = cards.groupBy { it.project }
        // A project missing from the weights counts as 1. Dividing by the weight of only the
        // projects present keeps the result within the cards' value range.
        val weight = byProject.keys.sumOf { weights[it] ?: 1.0 }
        return byProject.entries.sumOf { (project, mine) ->
            (weights[project] ?: 1.0) * mine.map { it.value }.average()
        } / weight
    }

    /**
     * The single highest-value next step among open guardrail cards without a ruling: the rise to its
     * next stage, weighted by layer weight and by the share of weight its project holds, divided by
     * effort. Ties go by card id.
     */
    fun firstStep(cards: List<HealthCard>, projects: List<ProjectFiles>, effort: (HealthCard) -> Int): String? {
        val weights = weights(projects)
        val byId = HealthLayerKind.entries.associateBy { it.id }
        val combined = weights.values.sum()
        return cards
            .filter { it.kind == "guardrail" && it.counts && it.next != null && it.ruling == null }
            .map { card ->
                val next = Stage.entries.first { it.id == card.next }
                val top = Stage.entries.first { it.id == card.top }
                // The rise is measured against the top stage that can be known. Next 0.6 over
                // knowable top 0.8 gives 0.75; with the card at 0.5 the rise is 0.25. A card
                // already past its next stage counts as zero rise, never negative.
                val rise = (next.value / Stage.knowable(top).value - card.value).coerceAtLeast(0.0)
                // This is the share of all weight, `.` included, so the shares of all projects sum
                // to one.
                val sizeWeight = (weights[card.project] ?: 1.0) / combined
                val layerWeight = byId.getValue(card.layer).weight
                // Effort is floored at one, so a zero or negative effort neither divides by zero
                // nor flips the ranking.
                card to layerWeight * sizeWeight * rise / effort(card).coerceAtLeast(1)
            }
            .sortedWith(compareByDescending<Pair<HealthCard, Double>> { it.second }.thenBy { it.first.id })
            .firstOrNull()?.first?.id
    }
}
