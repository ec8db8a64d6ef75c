package com.altatix.codemap.workflow

import com.altatix.codemap.overview.parse.YamlNode

/** Knows on which line of the source file a value sits. */
class SourceLines(text: String) {
    private val lines = text.lines()

    /**
     * The line a node's value starts on: the line after the node's own when what follows its key (or its
     * list dash) begins a block scalar (`|` or `>`), else the node's own line.
     */
    fun start(node: YamlNode): Int {
        // `node.line` is 1-based; a line beyond the text falls back to the node's own line.
        val written = lines.getOrNull(node.line - 1) ?: return node.line
        // When the key is not on that line the remainder is empty and counts as no block scalar.
        val remainder = node.key?.let { written.substringAfter("$it:", "") } ?: written.trimStart().removePrefix("-")
        val value = remainder.trim()
        val beginsAScript = value.startsWith("|") || value.startsWith(">")
        return if (beginsAScript) node.line + 1 else node.line
    }

    /** The line `offset` characters into the node's value, counted from where YAML kept its newlines. */
    fun at(node: YamlNode, offset: Int): Int = start(node) + (node.value?.take(offset)?.count { it == '\n' } ?: 0)
}
