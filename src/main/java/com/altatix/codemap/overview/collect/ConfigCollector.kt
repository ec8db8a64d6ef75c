/*
 * Supplies the CONFIG fact by running a ConfigSettings search over the opened folder, and reads
 * nothing from the facts passed in.
 */
package com.altatix.codemap.overview.collect

import com.altatix.codemap.overview.ConfigSetting
import com.altatix.codemap.overview.ConfigSettings
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.OverviewFacts

/** The configuration settings found in the folder. */
internal class ConfigCollector : Collector<List<ConfigSetting>> {
    /**
     * Fact key this collector answers for; other collectors read such keys through facts.get.
     */
    override val provides = OverviewFacts.CONFIG
    /**
     * A new ConfigSettings is made on each call.
     */
    override fun collect(folder: OpenFolder, facts: Facts) = ConfigSettings(folder).find()
}
