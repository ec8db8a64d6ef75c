package com.altatix.astgrep

import com.altatix.sourceparser.Language

/**
 * An ast-grep pattern for one language: a code snippet in which `$NAME` stands for one node and
 * `$$$`/`$$$NAME` for a run of nodes.
 */
class Pattern private constructor(internal val language: String, internal val text: String) {
    companion object {
        /** Throws on an empty pattern. */
        fun compile(language: String, pattern: String): Pattern {
            require(pattern.isNotBlank()) { "an empty ast-grep pattern" }
            return Pattern(Language.forId(language)?.id ?: language, pattern)
        }
    }
}
