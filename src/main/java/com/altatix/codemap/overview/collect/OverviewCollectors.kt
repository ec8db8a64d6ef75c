/*
 * Builds the stock list of nine collectors and wraps it in a Collectors engine; routes and screens
 * reach only AppsCollector, so a caller can swap the route scanner or screen reader while every
 * other collector stays the same.
 */
package com.altatix.codemap.overview.collect

import com.altatix.apidoc.ApiScan
import com.altatix.codemap.overview.fact.Collector
import com.altatix.codemap.overview.fact.Collectors
import com.altatix.codemap.overview.parse.NativeScreens

/** The stock collector set, assembled in one place. */
object OverviewCollectors {
    /**
     * Each call makes new collector instances; a null routes is passed to AppsCollector as it is,
     * and engine shares these defaults by calling this.
     */
    fun all(
        routes: ((List<String>) -> ApiScan)? = null,
        screens: (String, String) -> NativeScreens.FileScreens = NativeScreens::read,
    ): List<Collector<*>> = listOf(
        AppsCollector(routes, screens),
        SourcesCollector(),
        BrandCollector(),
        AppImagesCollector(),
        PipelineCollector(),
        StartStepsCollector(),
        ConfigCollector(),
        EnvironmentsCollector(),
        AiGuidesCollector(),
    )

    /** A new engine over the stock collectors. */
    fun engine(
        routes: ((List<String>) -> ApiScan)? = null,
        screens: (String, String) -> NativeScreens.FileScreens = NativeScreens::read,
    ): Collectors = Collectors(all(routes, screens))
}
