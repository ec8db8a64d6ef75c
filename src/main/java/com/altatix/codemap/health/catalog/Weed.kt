package com.altatix.codemap.health.catalog

import com.altatix.codemap.health.Ecosystem

/**
 * A weed is a banned practice for one ecosystem. It names analyzer [rules], ast-grep [patterns],
 * or both; at least one of them must be non-empty.
 */
data class Weed(
    val id: String,
    val ecosystem: Ecosystem,
    val kind: String,
    val title: String,
    val prevents: String,
    /** Language tags this weed applies to. */
    val languages: Set<String>,
    val rules: List<String> = emptyList(),
    val patterns: List<String> = emptyList(),
    val hints: List<String> = emptyList(),
    val add: String,
) {
    init {
        // A bad catalog entry fails at construction with an IllegalArgumentException naming its
        // id; hints alone do not count.
        require(rules.isNotEmpty() || patterns.isNotEmpty()) {
            "$id: a weed names analyzer rules or ast-grep patterns"
        }
    }

    /** The rule id for this weed's ast-grep patterns: `astgrep:<id>`. */
    val patternRule: String
        get() = "astgrep:$id"

    companion object {
        const val ESCAPE: String = "escape"

        const val NUANCED: String = "nuanced"
    }
}
