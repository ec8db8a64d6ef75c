/*
 * Parsing runs in two passes: tokens turns the text into words and the marks ;, { and }, each
 * tagged with its line, and parse walks that list with one shared cursor. The nested directives
 * function gathers words until ; ends a directive, recurses on { to build a block, and returns on
 * }, so nesting follows the braces. Unbalanced braces or a missing ; throw IllegalStateException
 * or IllegalArgumentException instead of giving a partial tree.
 */
package com.altatix.codemap.fileview

/**
 * Reads an `nginx.conf` as its directive tree.
 *
 * Comments are dropped and so are the quotes around quoted words; every directive keeps the line
 * it starts on.
 */
object NginxConfig {
    fun parse(text: String): List<NginxDirective> {
        val tokens = tokens(text)
        // Shared by every nested call of directives, so when a block's call returns, its parent
        // resumes just past the closing }.
        var at = 0

        fun directives(top: Boolean): List<NginxDirective> {
            val out = mutableListOf<NginxDirective>()
            val words = mutableListOf<Pair<String, Int>>()
            while (at < tokens.size) {
                val (word, line) = tokens[at++]
                when (word) {
                    ";" -> {
                        // A lone ; with no words before it, as in "a;;", adds nothing; the
                        // directive takes its first word's line.
                        if (words.isNotEmpty()) out += NginxDirective(words[0].first, words.drop(1).map { it.first }, words[0].second)
                        words.clear()
                    }

                    "{" -> {
                        val head = words.toList()
                        // A { with no words before it, as in "; {", throws IllegalStateException.
                        check(head.isNotEmpty()) { "A block with no name on line $line" }
                        words.clear()
                        out += NginxDirective(head[0].first, head.drop(1).map { it.first }, head[0].second, directives(false))
                    }

                    "}" -> {
                        check(!top) { "A } with no block on line $line" }
                        require(words.isEmpty()) { "A directive with no ; before line $line" }
                        return out
                    }

                    else -> words += word to line
                }
            }
            // Reaching the end inside a nested call means some { was never matched by a }.
            require(top) { "A block that does not close" }
            require(words.isEmpty()) { "A directive with no ; at the end" }
            return out
        }
        return directives(true)
    }

    /** Splits the text into words and the marks `;`, `{` and `}`, each with its line, dropping whitespace and comments. */
    private fun tokens(text: String): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        var line = 1
        var i = 0
        val word = StringBuilder()
        var wordLine = 1

        fun flush() {
            if (word.isNotEmpty()) {
                out += word.toString() to wordLine
                word.clear()
            }
        }
        while (i < text.length) {
            val c = text[i]
            when {
                c == '\n' -> {
                    flush()
                    line++
                }

                c.isWhitespace() -> {
                    flush()
                }

                // A # starts a comment only between words, so "a#b" stays one word.
                c == '#' && word.isEmpty() -> {
                    while (i < text.length && text[i] != '\n') i++
                    continue
                }

                c == ';' || c == '{' || c == '}' -> {
                    flush()
                    out += c.toString() to line
                }

                (c == '"' || c == '\'') && word.isEmpty() -> {
                    wordLine = line
                    i++
                    // A quoted string is one word, so `;`, `{` and `}` inside it are not marks.
                    while (i < text.length && text[i] != c) {
                        // A backslash is skipped and the next character is kept as is, so \" does
                        // not end the string.
                        if (text[i] == '\\' && i + 1 < text.length) i++
                        if (text[i] == '\n') line++
                        word.append(text[i++])
                    }
                    // Added directly rather than through flush, so an empty quoted string "" still
                    // yields an empty word.
                    out += word.toString() to wordLine
                    word.clear()
                }

                else -> {
                    if (word.isEmpty()) wordLine = line
                    word.append(c)
                }
            }
            i++
        }
        flush()
        return out
    }
}
