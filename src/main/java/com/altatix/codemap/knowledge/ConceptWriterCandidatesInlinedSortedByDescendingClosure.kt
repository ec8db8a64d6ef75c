package com.altatix.codemap.knowledge

/** Map entries with the highest value first. */
class ConceptWriterCandidatesInlinedSortedByDescendingClosure : Comparator<Map.Entry<*, Int>> {
    /**
     * Arguments are swapped so larger values sort first; equal values tie.
     */
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int = b.value.compareTo(a.value)
}
