package com.altatix.codemap.overview

import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.read.ReplyCheck

/**
 * Drops, or follows, evidence anchored to lines that have since changed. A
 * statement whose every piece of evidence is gone is omitted.
 */
class StillHolds(private val folder: OpenFolder) {
    /**
     * Returns null when no evidence survives, so the statement is omitted.
     */
    fun check(statement: SummaryStatement): SummaryStatement? {
        val held = statement.evidence.mapNotNull(::held)
        return if (held.isEmpty()) null else statement.copy(evidence = held)
    }

    /**
     * A piece of evidence still holds if its cited lines still hash the same,
     * either at the cited place or, found by sliding a window of the same size
     * over the current file, wherever the lines moved to; then only the line
     * numbers follow. Evidence with no hash holds as it is, and so does evidence
     * citing a URL rather than a file in the folder. Evidence in a missing file,
     * or whose lines are found nowhere, is dropped.
     */
    private fun held(evidence: SummaryEvidence): SummaryEvidence? {
        // The hash is checked before the folder, so unhashed evidence is kept even when its file
        // is missing.
        val hash = evidence.hash ?: return evidence
        if (!folder.has(evidence.file)) return if ("://" in evidence.file) evidence else null
        val lines = folder.lines(evidence.file)
        val size = evidence.endLine - evidence.startLine + 1
        // An inverted range (endLine before startLine) is dropped rather than passed to subList.
        if (size < 1) return null
        // The endLine bound keeps subList inside a file that has since shrunk.
        if (evidence.endLine <= lines.size &&
            ReplyCheck.hashOf(lines.subList(evidence.startLine - 1, evidence.endLine)) == hash
        ) return evidence
        for (at in 0..(lines.size - size)) {
            val window = lines.subList(at, at + size)
            if (ReplyCheck.hashOf(window) == hash) return evidence.copy(startLine = at + 1, endLine = at + size)
        }
        return null
    }
}
