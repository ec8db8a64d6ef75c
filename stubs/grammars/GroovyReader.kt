// Stands in for the tree-sitter Groovy DSL grammar of Decodetalkers/tree-sitter-groovy (the shape
// overview/pipeline/Jenkins.kt walks), which no package registry serves. It reads Jenkinsfile- and
// Gradle-style Groovy into the same node kinds: `command`, `block`, `unit`, `func`, `arg_block`,
// `identifier`, `string`, `list`, `operators`, `arg_spliter`, `number`, `comment`.
package com.altatix.stubs.grammars

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads Groovy as a DSL: a file is a list of `command`s, one a line (or `;`). A command is a run of items:
 * `unit` (a dotted name, each call in it a `func(identifier, arg_block)`), `string`, `list`, `operators`,
 * `arg_spliter` (`,`), `number`. A command whose items are followed by `{ ... }` becomes `command(block(items…,
 * commands…))`: `stage('Build') { sh 'make' }` is
 * `command(block(unit(func(identifier, arg_block(string))), command(unit(identifier), string)))`.
 */
internal object GroovyReader {

    fun read(text: String): SyntaxTree {
        val source = SourceText(text)
        val reader = Reader(source, tokens(text))
        val statements = ArrayList<SyntaxNode>()
        // A `}` with nothing open is skipped.
        while (reader.peek() != null) {
            statements += reader.statements()
            if (reader.peek()?.kind == "}") reader.take()
        }
        return source.tree(source.node("source_file", 0, text.length, statements))
    }

    private class Token(val kind: String, val from: Int, val to: Int)

    private class Reader(val source: SourceText, val tokens: List<Token>) {
        var at = 0
        var end = 0

        fun peek(): Token? = tokens.getOrNull(at)
        fun take(): Token = tokens[at++].also { end = it.to }
        fun leaf(kind: String): SyntaxNode = take().let { source.node(kind, it.from, it.to) }

        /** Commands and comments until a `}` (left for the caller) or the end. */
        fun statements(): List<SyntaxNode> {
            val out = ArrayList<SyntaxNode>()
            while (true) {
                val token = peek() ?: return out
                when (token.kind) {
                    "}" -> return out
                    "nl", ";", ")", "]" -> take()
                    "comment" -> out += leaf("comment")
                    else -> out += command()
                }
            }
        }

        fun command(): SyntaxNode {
            val start = peek()!!.from
            val items = ArrayList<SyntaxNode>()
            while (true) {
                val token = peek() ?: break
                when (token.kind) {
                    "nl" -> if (continues(items)) take() else break
                    ";", "}", ")", "]" -> break
                    "{" -> {
                        take()
                        val inside = statements()
                        if (peek()?.kind == "}") take()
                        return source.node("command", start, end, listOf(source.node("block", start, end, items + inside)))
                    }
                    else -> items += item()
                }
            }
            return source.node("command", start, end, items)
        }

        /** A command goes on past a line's end after an operator (but a closure's `->`) or a comma, or into a line starting with `.`. */
        private fun continues(items: List<SyntaxNode>): Boolean {
            val last = items.lastOrNull()?.kind
            if (last == "arg_spliter" || (last == "operators" && tokens[at - 1].let { source.text.substring(it.from, it.to) } != "->")) return true
            return tokens.subList(at, tokens.size).firstOrNull { it.kind != "nl" }?.kind == "."
        }

        fun item(): SyntaxNode = when (peek()!!.kind) {
            "identifier", "." -> unit()
            "string" -> leaf("string")
            "number" -> leaf("number")
            "comment" -> leaf("comment")
            "," -> leaf("arg_spliter")
            "[" -> group("list", "]")
            "(" -> group("arg_block", ")")
            else -> leaf("operators")
        }

        /** `a.b.c(x)`: identifiers joined by dots, each one called with `(...)` a `func`. */
        fun unit(): SyntaxNode {
            val start = peek()!!.from
            val parts = ArrayList<SyntaxNode>()
            while (true) {
                if (peek()?.kind == ".") take()
                if (peek()?.kind != "identifier") break
                val from = peek()!!.from
                val name = leaf("identifier")
                parts += if (peek()?.kind == "(") {
                    val args = group("arg_block", ")")
                    source.node("func", from, end, listOf(name, args))
                } else name
                if (peek()?.kind != ".") break
            }
            return source.node("unit", start, end, parts)
        }

        /** `( ... )` or `[ ... ]`: items across lines; a `{ ... }` inside is a closure block. */
        fun group(kind: String, close: String): SyntaxNode {
            val start = take().from
            val items = ArrayList<SyntaxNode>()
            while (true) {
                val token = peek() ?: break
                when (token.kind) {
                    close -> { take(); break }
                    "nl", ";" -> take()
                    "}", ")", "]" -> break
                    "{" -> {
                        val open = take().from
                        val inside = statements()
                        if (peek()?.kind == "}") take()
                        items += source.node("block", open, end, inside)
                    }
                    else -> items += item()
                }
            }
            return source.node(kind, start, end, items)
        }
    }

    /**
     * Tokens: `nl`, `comment`, `string` (quotes included: triple-quoted, single-quoted, and double-quoted with `${…}`
     * inside), `identifier`, `number`, the single characters `( ) { } [ ] , . ;` (`?.` and `*.` are `.`), and `op` for a
     * run of operator characters. A backslash before a line's end joins the lines.
     */
    private fun tokens(text: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val start = i
            val kind = when {
                c == '\n' -> { i++; "nl" }
                c == '\\' && text.getOrNull(i + 1) == '\n' -> { i += 2; continue }
                c.isWhitespace() -> { i++; continue }
                text.startsWith("//", i) || (i == 0 && text.startsWith("#!")) -> {
                    i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    "comment"
                }
                text.startsWith("/*", i) -> {
                    i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    "comment"
                }
                c == '\'' || c == '"' -> { i = stringEnd(text, i); "string" }
                c.isLetter() || c == '_' || c == '$' -> {
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '$')) i++
                    "identifier"
                }
                c.isDigit() -> {
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_' || (text[i] == '.' && text.getOrNull(i + 1)?.isDigit() == true))) i++
                    "number"
                }
                (c == '?' || c == '*') && text.getOrNull(i + 1) == '.' -> { i += 2; "." }
                c in "(){}[],.;" -> { i++; c.toString() }
                else -> {
                    while (i < text.length && text[i] in OPERATOR) i++
                    if (i == start) i++
                    "op"
                }
            }
            out += Token(kind, start, i)
        }
        return out
    }

    /** The end of the string opening at [start]: after its closing quote; a single-quoted one left open ends with its line. */
    private fun stringEnd(text: String, start: Int): Int {
        val quote = text[start]
        val triple = text.startsWith("$quote$quote$quote", start)
        var i = start + if (triple) 3 else 1
        while (i < text.length) {
            val c = text[i]
            when {
                c == '\\' -> i += 2
                triple && text.startsWith("$quote$quote$quote", i) -> return i + 3
                !triple && c == quote -> return i + 1
                !triple && c == '\n' -> return i
                // `${ … }` in a double-quoted string may hold quotes of its own.
                quote == '"' && text.startsWith("\${", i) -> {
                    var depth = 0
                    while (i < text.length) {
                        if (text[i] == '{') depth++ else if (text[i] == '}' && --depth == 0) break
                        i++
                    }
                    i++
                }
                else -> i++
            }
        }
        return text.length
    }

    private const val OPERATOR = "=+-*/%<>!&|^~?:@"
}
