package com.altatix.codemap.insight

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxParser

/** Every identifier in a file's source, by line, read from its syntax tree. */
object SourceIdentifiers {

    /**
     * Identifier tokens per line: the leaf nodes whose kind contains `identifier`.
     *
     * Null when the language is unknown or the source cannot be parsed. Lines without
     * an identifier have no entry.
     */
    fun byLine(language: String?, text: String): Map<Int, Set<String>>? {
        val grammar = language?.let(Language::forId)?.id ?: return null
        // A parser failure gives null rather than throwing.
        val tree = runCatching { SyntaxParser.parse(grammar, text) }.getOrNull() ?: return null
        val lines = HashMap<Int, MutableSet<String>>()
        for (node in tree.root.walk()) {
            // Leaves only, so a parent node is not counted as its whole text; any kind containing
            // the word matches, not one exact kind.
            if (node.children.isEmpty() && node.kind.contains("identifier")) {
                // A set keeps an identifier once per line, however often it repeats there.
                lines.getOrPut(node.startLine) { HashSet() } += tree.text(node)
            }
        }
        return lines
    }
}
