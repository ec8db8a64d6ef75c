package com.altatix.codemap.overview.read

import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.line.Line

import tools.jackson.databind.JsonNode

/**
 * One part of the overview: the sources it reads, what the model is asked about
 * them and how the reply is read back.
 */
interface OverviewReader {
    /** The part's name, by which [OverviewReaders.of] finds it. */
    val part: String

    /** Heading line above the part's text. */
    val heading: String

    /** What the model is asked, with [Grounding.RULES] appended to it. */
    val instructions: String

    /** The lines this part writes. */
    val writes: List<Line>

    /**
     * Defaults are getters, so a reader overrides only what differs, as ProductReader does with
     * single.
     */
    val showsStack: Boolean get() = false

    /**
     * True unless a reader overrides it.
     */
    val needsSources: Boolean get() = true

    /** The writes that take exactly one line. */
    val single: Set<String> get() = emptySet()

    /**
     * Empty unless a reader overrides it.
     */
    val after: Set<String> get() = emptySet()

    /** Whether the part is worth asking about, given these facts; always by default. */
    fun worthAsking(facts: Facts): Boolean = true

    /** The text used when the code found nothing for this part. */
    val nothingToWord: String
        get() = "The code found nothing here to put into words."

    /** The sources this part reads. */
    fun sources(found: OverviewSources.Found): List<OverviewSources.Source>

    /** Extra lines drawn from what was found; none by default. */
    fun catalog(found: OverviewSources.Found): List<String> = emptyList()

    /** Extra lines drawn from the facts; none by default. */
    fun items(facts: Facts): List<String> = emptyList()

    /** Reads the reply into the Explanation fields this part covers. */
    fun parse(
        reply: JsonNode,
        check: ReplyCheck,
    ): OverviewExplainer.Explanation
}
