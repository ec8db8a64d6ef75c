package com.altatix.codemap.inspect.focus

import com.altatix.client.response.SearchHit

/**
 * The smallest useful matcher: split the focus into stemmed words, mark a row when one of its
 * labels shares a word or prefix, and mark the rows that appear among the search hits.
 */
internal object WordMatcher {

    private val FILLER =
        setOf(
            "the", "and", "for", "with", "how", "what", "does", "this", "that", "into", "about",
            "from", "when", "where", "which", "work", "works", "all", "its", "are", "there",
            "here", "code", "file",
        )

    fun words(text: String): Set<String> =
        tokens(text).filter { it.length >= 3 && it !in FILLER }.map(::stem).toSet()

    /**
     * Lowercase letters or digits followed by a capital are split before lowercasing, so
     * "parseHTTPRequest" becomes "parse", "httprequest".
     */
    fun tokens(text: String): List<String> =
        text.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
            .lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.isNotEmpty() }

    fun stem(word: String): String =
        when {
            // "ies" is tested before "es" and "s", so "libraries" stems to "library", not
            // "librari".
            word.length > 5 && word.endsWith("ies") -> word.dropLast(3) + "y"
            word.length > 5 && word.endsWith("ing") -> word.dropLast(3)
            word.length > 4 && word.endsWith("es") -> word.dropLast(2)
            word.length > 4 && word.endsWith("ed") -> word.dropLast(2)
            word.length > 3 && word.endsWith("s") -> word.dropLast(1)
            else -> word
        }

    /** Section name to the ids of the items that match the focus or the search hits. */
    fun marks(focus: String, items: List<PageItem>, hits: List<SearchHit>): Map<String, List<String>> {
        val focusWords = words(focus)
        // With no usable focus words, nothing is marked, not even search hits.
        if (focusWords.isEmpty()) return emptyMap()
        val hitSymbols = hits.mapNotNull { it.symbolId }.toSet()
        val hitFiles = hits.map { it.file }.toSet()
        val matched =
            items.filter { item ->
                val labelWords =
                    tokens(listOfNotNull(item.label, item.detail, item.file?.substringAfterLast('/')).joinToString(" "))
                        .map(::stem)
                        .toSet()
                // A prefix match needs the shorter word to be at least four letters, so "api"
                // never matches "apis".
                val matchesFocus = labelWords.any { w -> focusWords.any { f -> w == f || (f.length >= 4 && w.startsWith(f)) || (w.length >= 4 && f.startsWith(w)) } }
                // A file hit marks only "file:" rows, not the symbols inside that file.
                matchesFocus || item.id in hitSymbols || (item.id.startsWith("file:") && item.file in hitFiles)
            }
        return matched.groupBy({ it.section }, { it.id })
    }
}
