// Stands in for a tree-sitter dotenv grammar (the node shape of pnx/tree-sitter-dotenv), which no package
// registry serves: reads `.env` text into `comment` and `assignment(identifier, value)` nodes.
package com.altatix.stubs.grammars

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/** Reads `.env` files: `# comments`, `[export] KEY=value` with quoted values that may span lines, and `ERROR` for any other line. */
internal object DotenvReader {

    fun read(text: String): SyntaxTree {
        val source = SourceText(text)
        val nodes = ArrayList<SyntaxNode>()
        var at = 0
        while (at < text.length) {
            val lineStart = at
            val lineEnd = text.indexOf('\n', at).let { if (it < 0) text.length else it }
            val line = text.substring(lineStart, lineEnd)
            at = lineEnd + 1
            val from = lineStart + (line.length - line.trimStart().length)
            val to = lineStart + line.trimEnd().length
            val key = KEY.find(line)
            when {
                from >= to -> {}
                text[from] == '#' -> nodes += source.node("comment", from, to)
                key == null -> nodes += source.node("ERROR", from, to)
                else -> {
                    val named = key.groups[2]!!.range
                    val children = arrayListOf(source.node("identifier", lineStart + named.first, lineStart + named.last + 1))
                    val start = lineStart + key.range.last + 1
                    val valueEnd = valueEnd(text, start)
                    if (valueEnd > start) children += source.node("value", start, valueEnd)
                    // A comment after the value belongs to the assignment.
                    val restEnd = text.indexOf('\n', valueEnd).let { if (it < 0) text.length else it }
                    val rest = text.substring(valueEnd, restEnd).trimEnd()
                    val hash = rest.indexOf('#')
                    if (hash >= 0) children += source.node("comment", valueEnd + hash, valueEnd + rest.length)
                    nodes += source.node("assignment", from, valueEnd + rest.length, children)
                    at = restEnd + 1
                }
            }
        }
        return source.tree(source.node("source_file", 0, text.length, nodes))
    }

    /** Where a value starting at [start] ends: after its closing quote (across lines), or before a ` #` comment or the line's end. */
    private fun valueEnd(text: String, start: Int): Int {
        val quote = text.getOrNull(start)
        if (quote == '"' || quote == '\'' || quote == '`') {
            var i = start + 1
            while (i < text.length && text[i] != quote) i += if (text[i] == '\\' && quote == '"') 2 else 1
            if (i < text.length) return i + 1
        }
        val lineEnd = text.indexOf('\n', start).let { if (it < 0) text.length else it }
        val comment = Regex("""\s#""").find(text.substring(start, lineEnd))?.range?.first?.let { start + it } ?: lineEnd
        return start + text.substring(start, comment).trimEnd().length
    }

    private val KEY = Regex("""^\s*(export\s+)?([A-Za-z_][A-Za-z0-9_.-]*)\s*=\s*""")
}
