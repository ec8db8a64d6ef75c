/*
 * Supplies the AI_GUIDES fact by running an AiGuides search over the opened folder, and reads
 * nothing from the facts passed in.
 */
package com.altatix.codemap.overview.collect

import com.altatix.client.response.OverviewAiGuide
import com.altatix.codemap.overview.AiGuides
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts

/** The AI-assistant guide files the folder provides. */
internal class AiGuidesCollector : Collector<List<OverviewAiGuide>> {
    /**
     * Fact key this collector answers for; other collectors read such keys through facts.get.
     */
    override val provides = OverviewFacts.AI_GUIDES
    /**
     * A new AiGuides is made on each call.
     */
    override fun collect(folder: OpenFolder, facts: Facts) = AiGuides(folder).find()
}
