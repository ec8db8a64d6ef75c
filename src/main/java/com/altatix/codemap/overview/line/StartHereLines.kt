package com.altatix.codemap.overview.line

import com.altatix.codemap.overview.read.OverviewReaders

/**
 * The catalogue of the fields the overview writes: every field, who writes it, and where its value
 * comes from.
 */
object StartHereLines {

    /** The fields the pipeline computes itself. */
    private val COMPUTED = listOf(
        Line("root", Origin.COMPUTED, "map"),
        Line("name", Origin.COMPUTED, "map"),
        Line("snapshot", Origin.COMPUTED, "map"),
        Line("facts", Origin.COMPUTED, "map"),
        Line("apps", Origin.COMPUTED, "apps"),
        Line("externals", Origin.COMPUTED, "apps"),
        Line("links", Origin.COMPUTED, "apps"),
        Line("style.tags", Origin.COMPUTED, "apps"),
        Line("routes", Origin.COMPUTED, "apps"),
        Line("repository", Origin.COMPUTED, "apps"),
        Line("pipeline", Origin.COMPUTED, "pipeline"),
        Line("environments", Origin.COMPUTED, "environments"),
        Line("config", Origin.COMPUTED, "config"),
        Line("contribute", Origin.COMPUTED, "start-steps"),
        Line("brand", Origin.COMPUTED, "brand"),
        Line("parts", Origin.COMPUTED, "readers"),
        Line("origins", Origin.COMPUTED, "lines"),
        Line("timings", Origin.COMPUTED, "collectors"),
        Line("readme", Origin.COMPUTED, "map"),
        Line("aiGuides", Origin.COMPUTED, "ai-guides"),
        Line("entryGroups", Origin.COMPUTED, "apps"),
        Line("revision", Origin.COMPUTED, "readers"),
    )

    /** Every line: the computed ones, then what each reader writes. */
    val ALL: List<Line> = COMPUTED + OverviewReaders.ALL.flatMap { it.writes }

    /** Field → origin, for rendering the `origins` map. The first line for a field is recorded,
     *  unless a later one for it is computed. */
    val origins: Map<String, String> by lazy {
        buildMap {
            for (line in ALL) {
                // The first line wins unless a later one is computed. Computed lines come first in
                // ALL, so a reader writing "readme" as READ still leaves "computed".
                if (get(line.field) != null && line.origin != Origin.COMPUTED) continue
                // Stored as the lowercase name, e.g. "worded".
                put(line.field, line.origin.name.lowercase())
            }
        }
    }

    /**
     * The "." keeps "style" matching "style.tags" but not a field like "styles".
     */
    fun of(field: String): List<Line> = ALL.filter { it.field == field || it.field.startsWith("$field.") }
}
