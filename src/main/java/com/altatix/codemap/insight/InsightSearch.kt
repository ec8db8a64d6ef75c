package com.altatix.codemap.insight

import com.altatix.client.response.MapSearchHit
import com.altatix.codemap.StoredInsight

/**
 * Ranked search over stored insights. Each insight is indexed once by the words of its path, tags
 * and summary; a query term found in the path counts most, then in a tag, then in the summary.
 */
class InsightSearch(insights: Collection<StoredInsight>) {
    private class Indexed(val insight: StoredInsight, val path: Set<String>, val tags: Set<String>, val summary: Set<String>)

    private val indexed = insights.map {
        Indexed(it, words(it.path), it.tags.flatMapTo(HashSet()) { tag -> words(tag) }, words(it.summary))
    }

    /** The insights that match any query term, best first, at most [limit]. */
    fun search(query: String, limit: Int): List<MapSearchHit> {
        val terms = words(query)
        if (terms.isEmpty() || limit <= 0) return emptyList()
        return indexed
            .map { it to terms.sumOf { t -> score(it, t) } }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Indexed, Int>> { it.second }.thenBy { it.first.insight.path })
            .take(limit)
            .map { (i, _) -> MapSearchHit(i.insight.path, i.insight.summary) }
    }

    /** A term in the path weighs [PATH], in a tag [TAG], in the summary [SUMMARY]; a prefix of a word counts half. */
    private fun score(i: Indexed, term: String): Int =
        listOf(i.path to PATH, i.tags to TAG, i.summary to SUMMARY).sumOf { (words, weight) ->
            when {
                term in words -> weight * 2
                words.any { it.startsWith(term) } -> weight
                else -> 0
            }
        }

    private companion object {
        const val PATH = 3
        const val TAG = 2
        const val SUMMARY = 1

        /** Lowercased words, camelCase split, of at least two characters. */
        fun words(text: String): Set<String> =
            text.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").lowercase()
                .split(Regex("[^a-z0-9]+")).filterTo(HashSet()) { it.length > 1 }
    }
}
