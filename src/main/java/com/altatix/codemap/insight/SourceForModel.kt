package com.altatix.codemap.insight

import com.altatix.client.response.SymbolResponse

/**
 * The source a model is allowed to read: large files have function bodies left out.
 *
 * Small files go in whole. In larger ones the body budget goes first to functions the codebase
 * calls most, then to longer bodies, until [BODY_LINES] runs out. Each body is kept or left out
 * whole. Everything shown stays numbered with real file lines, and every body that is left out
 * says so in place, by name.
 */
object SourceForModel {

    /** A file of at most this many lines goes in whole. */
    const val WHOLE_LINES = 1500

    /** How many lines of function bodies may be shown in a larger file. */
    const val BODY_LINES = 700

    /** At most this many lines of output are shown; the rest of the file is cut off. */
    const val GUARD_LINES = 4_000

    /**
     * @property text the source, numbered by real file line, bodies already collapsed.
     * @property leftOut the display names of the functions whose bodies did not fit.
     */
    data class Shown(val text: String, val leftOut: List<String>)

    /**
     * @param text the file's source.
     * @param symbols what was extracted from it; bodies are cut where these say they end.
     * @param calls call counts by symbol id; decides which bodies are kept first.
     */
    fun of(text: String, symbols: List<SymbolResponse>, calls: Map<String, Int>): Shown {
        val all = text.lines()
        /**
         * A trailing newline makes lines() end with an empty string; dropping it keeps the count
         * equal to the file's real line count.
         */
        val lines = if (all.lastOrNull()?.isEmpty() == true) all.dropLast(1) else all
        if (lines.size <= WHOLE_LINES) return Shown(lines.mapIndexed { i, l -> numbered(i + 1, l) }.joinToString("\n"), emptyList())

        /**
         * Only callables spanning more than one line have a body that can be collapsed; one-line
         * functions always show whole.
         */
        val functions = symbols.filter { it.callable && it.endLine > it.startLine }
        // What fits, most valuable first: most called, then longer, then earlier in the file.
        val kept = mutableSetOf<String>()
        var budget = BODY_LINES
        for (fn in functions.sortedWith(
            compareByDescending<SymbolResponse> { calls[it.id] ?: 0 }.thenByDescending { it.endLine - it.startLine }.thenBy { it.startLine },
        )) {
            // A body's size leaves out the signature line: startLine 10, endLine 30 costs 20 lines
            // of budget.
            val size = fn.endLine - fn.startLine
            // A body too big for what is left is skipped, but smaller ones further down the order
            // may still fit.
            if (size <= budget) { kept += fn.id; budget -= size }
        }
        // What stays out, outermost only, so a function inside a body that is left out
        // is not listed a second time.
        val omitted = mutableListOf<SymbolResponse>()
        for (fn in functions.filter { it.id !in kept }.sortedBy { it.startLine }) {
            // Sorted by start, a function beginning at or before an omitted one's end lies inside
            // it and is already hidden.
            if (omitted.none { fn.startLine <= it.endLine }) omitted += fn
        }
        val out = mutableListOf<String>()
        var at = 1
        for (fn in omitted) {
            // Copies everything up to and including the signature line.
            while (at <= fn.startLine && at <= lines.size) { out += numbered(at, lines[at - 1]); at++ }
            out += "      | … the body of ${fn.name} is left out (lines ${fn.startLine + 1}–${fn.endLine})"
            // The body ends at endLine, so copying resumes after it; the line after a signature is
            // its first hidden line.
            at = fn.endLine + 1   // the signature line itself is here, just numbered above
        }
        while (at <= lines.size) { out += numbered(at, lines[at - 1]); at++ }
        /**
         * The guard counts output lines after collapsing, including the markers.
         */
        val shown = if (out.size > GUARD_LINES)
            out.take(GUARD_LINES) + "      | … the file goes on to line ${lines.size}; the rest is not shown: it is too large to read whole"
        else out
        val names = omitted.map { "${it.name} (lines ${it.startLine}–${it.endLine})" }
        val note = if (names.isEmpty()) "" else
            "\n\nLeft out of the source above: the bodies of ${names.size} functions, each still shown by its first line: " +
                names.joinToString(", ") + ". Say nothing about what is inside them."
        return Shown(shown.joinToString("\n") + note, omitted.map { it.name })
    }

    /**
     * Pads to five columns, so 42 becomes "   42 | …", lining up with the six-space marker lines.
     */
    private fun numbered(n: Int, line: String): String = "${n.toString().padStart(5)} | $line"
}
