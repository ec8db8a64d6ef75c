package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxParser

/** The variable names an `.env` file defines, each with the comment block above it. */
object EnvKeys {

    fun read(lines: List<String>): List<EnvKey> {
        val tree =
            try {
                // Any parse failure yields no keys rather than failing the caller.
                SyntaxParser.parse("dotenv", lines.joinToString("\n"))
            } catch (_: Throwable) {
                return emptyList()
            }
        val keys = mutableListOf<EnvKey>()
        // A run of comment lines is cleared when a blank line separates it from the next node,
        // so it does not become the description of the key below.
        val comments = mutableListOf<String>()
        var previousEnd = 0
        for (node in tree.root.children) {
            // A node starting more than one line after the previous one ended means a blank line
            // lies between them.
            if (node.startLine > previousEnd + 1) comments.clear()
            previousEnd = node.endLine
            when (node.kind) {
                "comment" -> {
                    val text = tree.text(node).trim().trimStart('#').trim()
                    // A commented-out assignment such as `# API_KEY=x` still counts as a key,
                    // flagged true, and takes the comments above it.
                    val commented = key(text)
                    if (commented != null) {
                        keys += EnvKey(commented, node.startLine, comments.joinToString(" ").ifEmpty { null }, true)
                        comments.clear()
                    } else if (text.isNotEmpty()) {
                        comments += text
                    }
                }
                "assignment" -> {
                    val name = node.child("identifier")?.let(tree::text)
                    if (name != null) {
                        keys += EnvKey(name, node.startLine, comments.joinToString(" ").ifEmpty { null })
                    }
                    comments.clear()
                }
                else -> comments.clear()
            }
        }
        // The first occurrence of a name wins, so a commented-out key listed before its live
        // assignment is kept as the commented one.
        return keys.distinctBy { it.name }
    }

    /** The variable a commented-out assignment names — `# KEY=value`. */
    private fun key(text: String): String? {
        val tree = runCatching { SyntaxParser.parse("dotenv", text) }.getOrNull() ?: return null
        // Prose with more than one node, or none, is not a commented-out key.
        val only = tree.root.children.singleOrNull() ?: return null
        if (only.kind != "assignment") return null
        return only.child("identifier")?.let(tree::text)
    }
}
