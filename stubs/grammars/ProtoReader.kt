// Stands in for a tree-sitter proto grammar (Protocol Buffers), which no package registry serves: reads
// `service Name { rpc Method(...) returns (...); }` into `service(service_name, rpc(rpc_name))` nodes.
package com.altatix.stubs.grammars

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/** Reads the services of a `.proto` file and the rpcs each declares; comments and strings are skipped. */
internal object ProtoReader {

    private class Token(val text: String, val from: Int, val to: Int)

    fun read(text: String): SyntaxTree {
        val source = SourceText(text)
        val tokens = tokens(text)
        val services = ArrayList<SyntaxNode>()
        var i = 0
        while (i < tokens.size) {
            val name = tokens.getOrNull(i + 1)
            if (tokens[i].text == "service" && name != null && name.text.first().isLetter() && tokens.getOrNull(i + 2)?.text == "{") {
                val close = closing(tokens, i + 2)
                val rpcs = ArrayList<SyntaxNode>()
                var j = i + 3
                while (j < close) {
                    val rpc = tokens.getOrNull(j + 1)
                    if (tokens[j].text == "rpc" && rpc != null && rpc.text.first().isLetter()) {
                        val end = rpcEnd(tokens, j + 2, close)
                        rpcs += source.node("rpc", tokens[j].from, tokens[end].to, listOf(source.node("rpc_name", rpc.from, rpc.to)))
                        j = end + 1
                    } else {
                        j = if (tokens[j].text == "{") closing(tokens, j) + 1 else j + 1
                    }
                }
                services += source.node("service", tokens[i].from, tokens[minOf(close, tokens.lastIndex)].to,
                    listOf(source.node("service_name", name.from, name.to)) + rpcs)
                i = close + 1
            } else {
                i++
            }
        }
        return source.tree(source.node("source_file", 0, text.length, services))
    }

    /** The index of the `}` closing the `{` at [open], or the last token when it is never closed. */
    private fun closing(tokens: List<Token>, open: Int): Int {
        var depth = 0
        for (k in open until tokens.size) {
            when (tokens[k].text) {
                "{" -> depth++
                "}" -> if (--depth == 0) return k
            }
        }
        return tokens.lastIndex
    }

    /** The token ending an rpc: its `;`, or the `}` closing its options block; never past the service's [close]. */
    private fun rpcEnd(tokens: List<Token>, from: Int, close: Int): Int {
        for (k in from until close) {
            when (tokens[k].text) {
                ";" -> return k
                "{" -> return closing(tokens, k).coerceAtMost(close - 1)
            }
        }
        return (close - 1).coerceAtLeast(from - 1)
    }

    /** Words and single punctuation; comments, strings and whitespace are dropped. */
    private fun tokens(text: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val start = i
            when {
                c.isWhitespace() -> i++
                text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                text.startsWith("/*", i) -> i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                c == '"' || c == '\'' -> {
                    i++
                    while (i < text.length && text[i] != c && text[i] != '\n') i += if (text[i] == '\\') 2 else 1
                    i = minOf(i + 1, text.length)
                }
                c.isLetterOrDigit() || c == '_' || c == '.' -> {
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '.')) i++
                    out += Token(text.substring(start, i), start, i)
                }
                else -> { i++; out += Token(c.toString(), start, i) }
            }
        }
        return out
    }
}
