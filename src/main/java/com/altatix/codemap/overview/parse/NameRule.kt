package com.altatix.codemap.overview.parse

/**
 * A glob over names: `*` stands for anything, nothing else does.
 *
 * Anchored at both ends, so `*Worker` ends 'Worker' and `Worker*` starts with
 * it. A name with no `*` in it has to match whole.
 */
class NameRule private constructor(private val globs: List<String>, private val ignoreCase: Boolean) {

    /** The name [name] satisfies a glob in this rule. */
    fun matches(name: String): Boolean = globs.any { glob(it, name) }

    private fun glob(glob: String, name: String): Boolean {
        val parts = glob.split('*')
        // With no `*`, the whole name must equal the glob.
        if (parts.size == 1) return name.equals(glob, ignoreCase)
        // The first and last pieces are fixed to the ends, so the middle pieces are searched only
        // between them.
        if (!name.startsWith(parts.first(), ignoreCase) || !name.endsWith(parts.last(), ignoreCase)) return false
        var at = parts.first().length
        val end = name.length - parts.last().length

        // Each middle piece is taken at its earliest place after the previous one. The final check
        // rejects overlapping ends: "ab*ba" against "aba" gives at=2, end=1, so no match.
        return parts.subList(1, parts.size - 1).all { part ->
            val found = name.indexOf(part, at, ignoreCase)
            (found >= 0 && found + part.length <= end).also { if (it) at = found + part.length }
        } && at <= end
    }

    companion object {
        /** Rules written out in full. */
        fun of(vararg globs: String, ignoreCase: Boolean = false) = NameRule(globs.toList(), ignoreCase)

        /** Anything ending in one of [endings]. */
        fun ending(vararg endings: String) = NameRule(endings.map { "*$it" }, ignoreCase = false)

        /** Anything holding one of [words]. */
        fun holding(vararg words: String, ignoreCase: Boolean = false) =
            NameRule(words.map { "*$it*" }, ignoreCase)
    }
}
