package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads shell scripts as commands, parsing them with the bash grammar.
 */
object ShellCommands {
    /** The grammar this reads shell with. */
    const val GRAMMAR: String = "bash"

    /** Runners taken off the front of the command they run. */
    private val RUNNERS: Set<String> = setOf(
        "sudo", "env", "time", "exec", "nohup", "npx", "pnpx", "bunx", "command",
    )

    /** The commands a script calls, in order; empty when the script cannot be parsed. */
    fun parse(script: String): List<ShellCommand> =
        runCatching { SyntaxParser.parse(GRAMMAR, script) }.getOrNull()
            ?.let { read(it) }
            .orEmpty()

    /** The commands in an already parsed tree. */
    fun read(tree: SyntaxTree): List<ShellCommand> = tree.root.walk()
        .filter { it.kind == "command" }
        .mapNotNull { command(tree, it) }
        .toList()

    /** A `command` node as its name and words, or null when it has no name or nothing follows its runners. */
    private fun command(tree: SyntaxTree, node: SyntaxNode): ShellCommand? {
        val written = node.field("name")?.let { tree.text(it) }?.takeIf { it.isNotBlank() } ?: return null
        // Arguments lose their outer quotes, but the name is kept as written.
        val arguments = node.fields("argument").map { unquoted(tree.text(it)) }
        var words: List<String> = listOf(written) + arguments
        // Runners come off the front together with their flags and `NAME=value` settings, so the
        // command is named by what they run.
        while (words.size > 1 && RUNNERS.contains(words.first().substringAfterLast('/'))) {
            // Each pass drops one runner, then the flags and `NAME=value` words right after it:
            // `sudo -E env A=1 npx eas build` becomes `env A=1 npx eas build`, then `npx eas
            // build`, then `eas build`.
            words = words.drop(1).dropWhile { it.startsWith("-") || it.contains('=') }
            // A runner followed only by flags or settings, such as `env A=1`, names no command.
            if (words.isEmpty()) return null
        }
        // The name drops any path; the word as written stays in the program.
        return ShellCommand(
            name = words.first().substringAfterLast('/'),
            arguments = words.drop(1),
            line = node.startLine,
            program = words.first(),
        )
    }

    /** The text inside matching quotes, or the word as it stands. */
    private fun unquoted(word: String): String =
        if (word.length >= 2 && (word.first() == '"' || word.first() == '\'') && word.last() == word.first()) {
            // Only one pair of matching quotes comes off, so `"a'` keeps both marks.
            word.substring(1, word.length - 1)
        } else {
            word
        }
}
