package com.altatix.astgrep

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import tools.jackson.databind.json.JsonMapper

/**
 * Finds ast-grep patterns in one source [text] written in [language] (a code map language id), by running
 * the ast-grep command (npm @ast-grep/cli: the path in the `astgrep` system property, else `ast-grep` on
 * the PATH). Throws when the language has no grammar.
 */
class AstGrep(language: String, private val text: String) {
    /**
     * A known language id is normalised through [Language] so it compares equal to a [Pattern]'s
     * language.
     */
    private val language = Language.forId(language)?.id ?: language
    /**
     * The text is parsed once here, so a language without a grammar throws on construction.
     */
    private val tree = SyntaxParser.parse(this.language, text)

    /** Every match of [pattern], as the smallest node of this text's tree that spans it; throws when ast-grep fails. */
    fun findAll(pattern: Pattern): List<AstMatch> {
        require(pattern.language == language) { "a ${pattern.language} pattern can't search $language" }
        // The text reaches ast-grep as standard input from a temporary file, which is deleted in
        // `finally` even when the run fails.
        val input = Files.createTempFile("astgrep", ".src")
        try {
            Files.writeString(input, text)
            val process = ProcessBuilder(COMMAND, "run", "--pattern", pattern.text, "--lang", language, "--json=compact", "--stdin")
                .redirectInput(input.toFile())
                .start()
            // Standard error is drained beside standard output, so neither pipe fills and stalls ast-grep.
            val err = CompletableFuture.supplyAsync { process.errorStream.readBytes().decodeToString() }
            // Standard output is read to its end before `waitFor`, so a large result can't block
            // the process.
            val out = process.inputStream.readBytes()
            // 0: matches, 1: none.
            val code = process.waitFor()
            check(code == 0 || code == 1) { "ast-grep failed ($code): ${err.join().trim()}" }
            // The compact output is one JSON array with one object per match. Its byte offsets are
            // mapped back onto this text's tree.
            return MAPPER.readTree(out).values().map { match ->
                val range = match["range"]["byteOffset"]
                AstMatch(node(range["start"].asInt(), range["end"].asInt()))
            }
        } finally {
            Files.deleteIfExists(input)
        }
    }

    /** The deepest named node whose bytes cover [start] until [end]. */
    private fun node(start: Int, end: Int): SyntaxNode =
        generateSequence(tree.root) { node -> node.children.firstOrNull { it.startByte <= start && it.endByte >= end } }.last()

    private companion object {
        // The command is read once, when the class is first used.
        val COMMAND: String = System.getProperty("astgrep") ?: "ast-grep"
        val MAPPER: JsonMapper = JsonMapper.builder().build()
    }
}

/** One place a pattern matched. */
class AstMatch(val node: SyntaxNode)
