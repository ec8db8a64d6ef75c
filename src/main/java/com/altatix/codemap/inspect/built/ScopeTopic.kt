package com.altatix.codemap.inspect.built

import com.altatix.codemap.SummaryEvidence

/**
 * A detected topic within a scope: how it was detected and the places where it appears.
 */
data class ScopeTopic(
    val topic: Topic,
    val source: String,
    val places: List<SummaryEvidence>,
) {
    /** The distinct files of [places], in first-seen order. */
    val files: Set<String> get() = places.mapTo(LinkedHashSet()) { it.file }

    /**
     * Both lines are 0, so the evidence names no line range. For "src/a/B.kt" the name is "B.kt",
     * and a path with no '/' is kept whole.
     */
    companion object {
        /** Evidence covering a whole file, labelled with the file's name. */
        fun wholeFile(file: String) = SummaryEvidence(
            file = file, startLine = 0, endLine = 0,
            name = file.substringAfterLast('/'),
        )
    }
}
