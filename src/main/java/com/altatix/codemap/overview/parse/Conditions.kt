package com.altatix.codemap.overview.parse

/**
 * Reads a condition expression into comparisons of a variable against a value
 * (== != =~ !~) and presence tests on bare or `$`-prefixed names, where a preceding `!`
 * turns "set" into "unset". A condition containing `||` anywhere yields no comparisons.
 */
internal object Conditions {

    data class Comparison(val name: String, val operator: String, val value: String?)

    private val OPERATORS = listOf("==", "!=", "=~", "!~", "&&", "||", "(", ")", "!")
    private val COMPARING = setOf("==", "!=", "=~", "!~")

    fun read(condition: String): List<Comparison> {
        val tokens = tokens(condition)
        if ("||" in tokens) return listOf()
        val out = mutableListOf<Comparison>()
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            val next = tokens.getOrNull(i + 1)
            when {
                token in OPERATORS -> i++ // operators carry no comparison of their own
                next != null && next in COMPARING && i + 2 < tokens.size -> {
                    out += Comparison(token.removePrefix("$"), next, tokens[i + 2].unquoted())
                    i += 3
                }
                isName(token) -> {
                    out += Comparison(token.removePrefix("$"), if (tokens.getOrNull(i - 1) == "!") "unset" else "set", null)
                    i++
                }
                else -> i++ // unknown token – skip
            }
        }
        return out
    }

    // presence-only tests: $NAME or a bare NAME
    private fun isName(token: String) = token.startsWith("$") ||
            token.first().isLetter() && token.all { it.isLetterOrDigit() || it in "._" }

    private fun String.unquoted(): String =
        if (length >= 2 && this[0] in "\"'" && last() == this[0]) substring(1, length - 1) else removePrefix("$")

    private fun tokens(text: String): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val char = text[i]
            val operator = OPERATORS.firstOrNull { text.startsWith(it, i) }
            when {
                char.isWhitespace() -> i++
                operator != null -> {
                    out += operator; i += operator.length
                }
                char == '"' || char == '\'' || char == '/' -> { // a quoted value or /pattern/
                    val close = text.indexOf(char, i + 1)
                    val end = if (close < 0) text.length - 1 else close
                    out += text.substring(i, end + 1)
                    i = end + 1
                }
                else -> {
                    var end = i
                    while (end < text.length && !text[end].isWhitespace() && text[end] !in "()!=|&") end++
                    out += text.substring(i, maxOf(end, i + 1))
                    i = maxOf(end, i + 1)
                }
            }
        }
        return out
    }
}
