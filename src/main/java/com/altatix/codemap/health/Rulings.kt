package com.altatix.codemap.health

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.client.response.HealthRuling
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.overview.pipeline.CiRun

/**
 * Applies a person's stored ruling to a health card. A ruling made on other evidence is stale: it is shown, but
 * leaves the card as it was read.
 */
object Rulings {
    const val CONFIRMED = "confirmed"
    const val NOT_APPLICABLE = "not-applicable"
    const val ANOTHER_WAY = "another-way"
    const val WRONG_READING = "wrong-reading"
    const val CLEAR = "clear"

    /**
     * CLEAR is not among the stored verdicts.
     */
    val VERDICTS = setOf(CONFIRMED, NOT_APPLICABLE, ANOTHER_WAY, WRONG_READING)

    /** The evidence a ruling is about. A finding whose stage, count or proof changed is a different finding. */
    fun evidence(card: HealthCard): String =
        Keys.sha("${card.stage}|${card.count}\n${card.evidence.joinToString("\n") { "${it.file}:${it.line}:${it.text}:${it.found}" }}")

    /** A live not-applicable or wrong-reading ruling switches the card off; another-way re-reads it. A stale ruling
     *  (changed evidence, or an another-way file that is missing or gone) is only shown. */
    fun apply(card: HealthCard, ruling: StoredRuling?, exists: (String) -> Boolean, runs: List<CiRun>): HealthCard {
        if (ruling == null) return card
        // A null file counts as stale for another-way, because `?.let(exists)` yields null and
        // null != true.
        val stale = ruling.evidence != evidence(card) || (ruling.verdict == ANOTHER_WAY && ruling.file?.let(exists) != true)
        val shown = HealthRuling(ruling.verdict, ruling.note, ruling.file, ruling.line, ruling.at, ruling.by, stale)
        // A confirmed ruling leaves the card as read and only attaches the ruling.
        if (stale || ruling.verdict == CONFIRMED) return card.copy(ruling = shown)
        return when (ruling.verdict) {
            NOT_APPLICABLE, WRONG_READING -> card.copy(counts = false, ruling = shown)
            ANOTHER_WAY -> anotherWay(card, ruling, runs).copy(ruling = shown)
            else -> card.copy(ruling = shown)
        }
    }

    /** The work is done another way, in the file the ruling points at. A guardrail moves to the rung that file
     *  reaches — at least as high as it was read, never above what this kind can know. */
    private fun anotherWay(card: HealthCard, ruling: StoredRuling, runs: List<CiRun>): HealthCard {
        val file = ruling.file ?: return card
        val theirs = HealthEvidence(file, ruling.line, "pointed at by ${ruling.by ?: "a person"}")
        if (card.kind != "guardrail") return card.copy(evidence = listOf(theirs) + card.evidence, value = 1.0)
        // card.top and card.stage must be ids of a Stage, or first() throws.
        val top = Stage.entries.first { it.id == card.top }
        // A run counts only if it runs before merge and its program or one of its arguments,
        // without a leading "./", is the file.
        val ran = runs.firstOrNull { it.beforeMerge && (it.command?.let { c -> c.program.removePrefix("./") == file || c.arguments.map { a -> a.removePrefix("./") }.contains(file) } ?: false) }
        val stage = minOf(if (ran != null) Stage.CI else Stage.CONFIGURED, top)
        val current = Stage.entries.first { it.id == card.stage }
        // A ruling never lowers a guardrail; the card keeps its stage and only gains the
        // pointed-at evidence.
        if (stage <= current) return card.copy(evidence = listOf(theirs) + card.evidence)
        // The evidence becomes only the pointed-at file and the matching run. The add field is
        // dropped once no further knowable stage remains.
        return card.copy(
            stage = stage.id,
            value = GuardrailJudge.value(stage, top),
            evidence = listOfNotNull(theirs, ran?.let { HealthEvidence(it.file, it.line, "`${it.written}` in ${it.workflow} · ${it.job}") }),
            next = stage.next(Stage.knowable(top))?.id,
            add = if (stage.next(Stage.knowable(top)) == null) null else card.add,
        )
    }
}
