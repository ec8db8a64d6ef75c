/*
 * Declares the typed keys under which overview facts are stored and looked up, each tying a value
 * type to a string name.
 */
package com.altatix.codemap.overview.fact

import com.altatix.client.response.OverviewAiGuide
import com.altatix.client.response.OverviewBrand
import com.altatix.client.response.OverviewStep
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.CodeMap
import com.altatix.codemap.overview.ConfigSetting
import com.altatix.codemap.overview.Environment
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.OverviewSources

/** The keys of the facts the overview shares, in one place. */
internal object OverviewFacts {
    val MAP = FactKey<CodeMap>("map")
    /**
     * The key's name is "apps", the same string the field catalogue gives as the provider of apps,
     * routes, links and related fields.
     */
    val BUILT = FactKey<OverviewBuilder.Built>("apps")
    val SOURCES = FactKey<OverviewSources.Found>("sources")
    val BRAND = FactKey<OverviewBrand>("brand")

    /** Per app: a pair of image paths. */
    val APP_IMAGES = FactKey<Map<String, Pair<String?, String?>>>("app-images")

    val PIPELINE = FactKey<List<OverviewWorkflow>>("pipeline")
    /**
     * Named "start-steps", the provider the catalogue records for the contribute field.
     */
    val STEPS = FactKey<List<OverviewStep>>("start-steps")
    val CONFIG = FactKey<List<ConfigSetting>>("config")
    val ENVIRONMENTS = FactKey<List<Environment>>("environments")

    val PROMISED = FactKey<List<String>>("promised")

    val AI_GUIDES = FactKey<List<OverviewAiGuide>>("ai-guides")
}
