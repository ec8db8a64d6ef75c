package com.altatix.codemap.insight

import com.altatix.ai.ModelJson
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import tools.jackson.databind.JsonNode

/**
 * Checks an overview's statements against citable source: a statement is kept when at least one of its evidence references
 * resolves, either to a symbol the statement names or to a range holding an identifier the statement names.
 */
internal class SummaryChecker(
    private val files: Map<String, Citable>,
    private val symbols: Map<String, CitableSymbol>,
    /** Path used for evidence that carries no "file" of its own. */
    private val file: String?,
    private val foldCase: Boolean = false,
) {
    /**
     * Filtering runs before take, so max counts kept statements only.
     */
    fun statements(nodes: List<JsonNode>, max: Int): List<SummaryStatement> =
        nodes.mapNotNull { statement(it) }.take(max)

    /**
     * A statement whose text is blank or longer than [GUARD] characters, or whose evidence does not resolve, is dropped.
     */
    fun statement(node: JsonNode, field: String = "text"): SummaryStatement? {
        val text = ModelJson.string(node, field)
            ?.split('\n')?.joinToString(" ") { it.trim() }?.trim().orEmpty()
        if (text.isEmpty() || text.length > GUARD) return null
        // With foldCase set, the statement's words and the cited names are compared lowercased.
        val named = folded(words(text))
        val held = ModelJson.array(node, "evidence")
            .mapNotNull { evidence(it, named) }.distinct()
        return if (held.isEmpty()) null else SummaryStatement(text, held)
    }

    private fun evidence(node: JsonNode, named: Set<String>): SummaryEvidence? {
        val symbol = ModelJson.string(node, "symbol")?.let(symbols::get)
        // A resolved symbol decides alone; on a failed name check, "file" and "lines" are never
        // tried.
        if (symbol != null) {
            // An unknown symbol file gives no identifiers, so only the symbol's own name can
            // match.
            val inside = folded(files[symbol.file]?.identifiers(symbol.startLine, symbol.endLine).orEmpty())
            return SummaryEvidence(symbol.file, symbol.startLine, symbol.endLine, symbol.name)
                .takeIf { (if (foldCase) symbol.name.lowercase() else symbol.name) in named || named.any { it in inside } }
        }
        // Evidence without "file" falls back to the checker's default file.
        val at = ModelJson.string(node, "file") ?: file ?: return null
        val cited = files[at] ?: return null
        val range = node.get("lines")?.takeUnless { it.isNull }?.let { lines ->
            if (lines.isNumber) {
                // One number cites one line: 7 gives 7..7; a one-element array does the same.
                lines.asInt().let { it to it }
            } else if (lines.isArray && lines.size() in 1..2 && lines.all(JsonNode::isNumber)) {
                lines.get(0).asInt() to lines.get(lines.size() - 1).asInt()
            } else {
                // Malformed "lines" drops this evidence rather than citing the whole file.
                return null
            }
        } ?: run {
            // Without "lines", an explicit "file" cites the whole file.
            if (!node.has("file")) return null
            1 to cited.lines.coerceAtLeast(1)
        }
        val (start, end) = range
        if (start < 1 || end < start || end > cited.lines.coerceAtLeast(1)) return null
        val inside = folded(cited.identifiers(start, end))
        if (named.none { it in inside }) return null
        // Explicit lines get no label; a whole-file citation is labelled by its last path segment,
        // "src/A.kt" giving "A.kt".
        return SummaryEvidence(at, start, end, if (node.get("lines")?.takeUnless { it.isNull } != null) null else at.substringAfterLast('/'))
    }

    /** [words] lowercased when the checker folds case, else as they are. */
    private fun folded(words: Set<String>): Set<String> = if (foldCase) words.mapTo(HashSet()) { it.lowercase() } else words

    companion object {
        /** Longest statement text that is kept. */
        private const val GUARD = 1000

        /** Identifier-shaped words: runs of letters, digits and underscores. */
        fun words(text: String): Set<String> {
            val result = HashSet<String>()
            val current = StringBuilder()
            for (ch in text) {
                // isLetterOrDigit accepts non-ASCII letters; "foo_bar(x2)" yields foo_bar and x2.
                if (ch.isLetterOrDigit() || ch == '_') current.append(ch)
                else if (current.isNotEmpty()) {
                    result.add(current.toString())
                    current.setLength(0)
                }
            }
            if (current.isNotEmpty()) result.add(current.toString())
            return result
        }
    }
}
