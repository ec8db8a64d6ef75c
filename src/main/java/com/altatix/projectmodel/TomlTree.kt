package com.altatix.projectmodel

import tools.jackson.dataformat.toml.TomlMapper

/**
 * A TOML document with positions: each key/value under its table, with its line and the value as
 * written. Values are read through Jackson's TomlMapper elsewhere; this class only supplies lines.
 */
class TomlTree private constructor(
    /** Every key/value line, in file order; keys inside inline tables are part of their value. */
    val entries: List<Entry>,
    private val tables: List<Pair<List<String>, Table>>,
) {
    /** The header of the table at [path] (`[a.b]` or the first `[[a.b]]`); null when not written. */
    fun table(path: List<String>): Table? = tables.firstOrNull { it.first == path }?.second

    /** The line of [key] in [table], written as `key = …`, `key.x = …` or as the header `[table.key]`. */
    fun lineOf(table: List<String>, key: String): Int? =
        entries.firstOrNull { it.table == table && it.key.firstOrNull() == key }?.line ?: table(table + key)?.line

    /** One `key = value`; [path] is [table] followed by [key]. */
    class Entry(val table: List<String>, val key: List<String>, val path: List<String>, val line: Int, val value: String)

    /** A table header, at its 1-based [line]. */
    class Table(val line: Int)

    companion object {
        private val TOML: TomlMapper = TomlMapper.builder().build()

        /** Reads [text]; null when it is not valid TOML. */
        fun parse(text: String): TomlTree? {
            runCatching { TOML.readTree(text) }.getOrNull() ?: return null
            val entries = ArrayList<Entry>()
            val tables = ArrayList<Pair<List<String>, Table>>()
            var table = emptyList<String>()
            var line = 1
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    c == '\n' -> { line++; i++ }
                    c.isWhitespace() -> i++
                    c == '#' -> while (i < text.length && text[i] != '\n') i++
                    c == '[' -> {
                        val double = text.startsWith("[[", i)
                        val close = text.indexOf(if (double) "]]" else "]", i)
                        table = keyPath(text.substring(i + if (double) 2 else 1, close))
                        tables += table to Table(line)
                        i = close + if (double) 2 else 1
                    }
                    else -> {
                        val eq = valueStart(text, i)
                        val key = keyPath(text.substring(i, eq))
                        val end = valueEnd(text, eq + 1)
                        val value = text.substring(eq + 1, end)
                        entries += Entry(table, key, table + key, line, value.trim())
                        line += value.count { it == '\n' }
                        i = end
                    }
                }
            }
            return TomlTree(entries, tables)
        }

        /** Index of the `=` that ends the key starting at [from], skipping quoted parts. */
        private fun valueStart(text: String, from: Int): Int {
            var i = from
            while (text[i] != '=') {
                if (text[i] == '"' || text[i] == '\'') i = text.indexOf(text[i], i + 1)
                i++
            }
            return i
        }

        /** End of the value starting at [from]: the line's end outside brackets and strings, or a comment. */
        private fun valueEnd(text: String, from: Int): Int {
            var depth = 0
            var i = from
            while (i < text.length) {
                val c = text[i]
                when {
                    c == '"' || c == '\'' -> {
                        val quote = if (text.startsWith("$c$c$c", i)) "$c$c$c" else "$c"
                        var j = i + quote.length
                        while (j < text.length && !text.startsWith(quote, j)) j += if (c == '"' && text[j] == '\\') 2 else 1
                        i = j + quote.length
                        continue
                    }
                    c == '[' || c == '{' -> depth++
                    c == ']' || c == '}' -> depth--
                    c == '#' && depth == 0 || c == '\n' && depth == 0 -> return i
                    c == '#' -> while (i + 1 < text.length && text[i + 1] != '\n') i++
                }
                i++
            }
            return text.length
        }

        /** A dotted key split into its parts, quotes removed. */
        private fun keyPath(written: String): List<String> {
            val parts = ArrayList<String>()
            val part = StringBuilder()
            var quote: Char? = null
            for (c in written) {
                when {
                    quote != null -> if (c == quote) quote = null else part.append(c)
                    c == '"' || c == '\'' -> quote = c
                    c == '.' -> { parts += part.toString().trim(); part.setLength(0) }
                    !c.isWhitespace() -> part.append(c)
                }
            }
            parts += part.toString().trim()
            return parts
        }
    }
}
