/*
 * Reports where a file fails to parse with its Tree-sitter grammar, which is chosen by file
 * extension. Each file's lines are rejoined and parsed by `SyntaxParser`. When parsing throws, the
 * file is noted and skipped, so the analysis itself does not fail. Among the tree's ERROR nodes,
 * only those with no ERROR ancestor count, and each distinct start line gives one "parse-error"
 * finding. `stamp` is just the rule ids, so it does not change with grammar or file content.
 */
package com.altatix.staticanalysis.syntax

import com.altatix.sourceparser.SyntaxParser
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalyzerRule
import com.altatix.staticanalysis.StaticAnalyzer
import com.altatix.staticanalysis.StaticFinding

/**
 * Parses each source file with its Tree-sitter grammar and reports where the parse fails: the
 * outermost `ERROR` nodes of the tree, one finding per line they start on.
 */
class SyntaxAnalyzer : StaticAnalyzer {
    override val id = "syntax"
    override val name = "syntax rules (Tree-sitter)"

    override fun appliesTo(path: String): Boolean = grammar(path) != null

    override fun stamp(input: AnalysisInput): String = "syntax:" + RULES.joinToString { it.id }

    override fun analyze(input: AnalysisInput, note: (String) -> Unit): List<StaticFinding> = input.files.flatMap { file ->
        val grammar = grammar(file.path) ?: return@flatMap emptyList()
        // The lines are rejoined with "\n", so the tree's 1-based line numbers line up with
        // `lines`.
        val tree = runCatching { SyntaxParser.parse(grammar, file.lines.joinToString("\n")) }
            .onFailure { note("${file.path} was not parsed as $grammar: ${it.message}") }
            .getOrNull() ?: return@flatMap emptyList()
        tree.root.walk()
            .filter { node -> node.kind == "ERROR" && generateSequence(node.parent) { it.parent }.none { it.kind == "ERROR" } }
            .map { it.startLine }.distinct()
            .map { StaticFinding(id, PARSE_ERROR.id, PARSE_ERROR.title, file.path, it, PARSE_ERROR.title, PARSE_ERROR.severity) }
            .toList()
    }

    companion object {
        private val PARSE_ERROR = AnalyzerRule("parse-error", "syntax", "Code that does not parse", "question")

        /** Every rule this analyzer reports. */
        val RULES: List<AnalyzerRule> = listOf(PARSE_ERROR)

        /** File extension to the grammar that parses it. */
        private val GRAMMARS = mapOf(
            "js" to "javascript", "jsx" to "javascript", "mjs" to "javascript", "cjs" to "javascript",
            "ts" to "typescript", "mts" to "typescript", "cts" to "typescript", "tsx" to "tsx",
            "py" to "python", "java" to "java", "kt" to "kotlin", "kts" to "kotlin", "scala" to "scala",
            "go" to "go", "rs" to "rust", "swift" to "swift", "dart" to "dart", "c" to "c", "h" to "c",
            "cc" to "cpp", "cpp" to "cpp", "cxx" to "cpp", "hpp" to "cpp", "cs" to "csharp", "rb" to "ruby",
            "php" to "php", "lua" to "lua", "sh" to "bash", "bash" to "bash",
        )

        /**
         * The extension is lowercased, so "Main.KT" maps to "kotlin"; a name with no dot gives ""
         * and so no grammar.
         */
        private fun grammar(path: String): String? = GRAMMARS[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]
    }
}
