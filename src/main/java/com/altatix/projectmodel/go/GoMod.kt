package com.altatix.projectmodel.go

/** The directives of a `go.mod` file, each with its line; a `require ( … )` block gives one per line. */
class GoMod(text: String) {
    private val directives: List<Pair<String, Directive>> = buildList {
        var block: String? = null
        text.lines().forEachIndexed { index, raw ->
            val words = words(raw.substringBefore("//"))
            when {
                words.isEmpty() -> Unit
                block != null && words == listOf(")") -> block = null
                block != null -> add(block to Directive(words, index + 1))
                words.size == 2 && words[1] == "(" -> block = words[0]
                else -> add(words[0] to Directive(words.drop(1), index + 1))
            }
        }
    }

    /** Every entry of [directive] (`require`, `replace`, …) in file order. */
    fun all(directive: String): List<Directive> = directives.filter { it.first == directive }.map { it.second }

    /** One entry: its words after the directive name (module, version, …), unquoted. */
    class Directive(val words: List<String>, val line: Int)

    private companion object {
        fun words(line: String): List<String> =
            line.replace("(", " ( ").replace(")", " ) ").trim().split(Regex("\\s+"))
                .filter { it.isNotEmpty() }.map { it.removeSurrounding("\"").removeSurrounding("`") }
    }
}
