package com.altatix.sourceparser

import org.treesitter.TSInputEncoding
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTree
import org.treesitter.TSTreeCursor

/**
 * Parses text with a grammar named by a string into an immutable [SyntaxTree], syntax errors included.
 * Thread-safe: each call uses a parser of its own, and the tree is copied out of tree-sitter before it returns.
 */
object SyntaxParser {

    /** Parses [text] with [grammar] (a grammar name or a language id); throws on an unknown or unloadable grammar. */
    fun parse(grammar: String, text: String): SyntaxTree {
        val name = Language.forId(grammar)?.id ?: grammar
        Grammars.READERS[name]?.let { return it(text) }
        val language = Grammars.language(name) ?: error("no grammar called $grammar")
        val bytes = text.toByteArray(Charsets.UTF_8)
        return TSParser().use { parser ->
            check(parser.setLanguage(language)) { "the $grammar grammar does not fit this tree-sitter" }
            val tree = parser.parse(ByteArray(CHUNK), null, { buffer, offset, _ ->
                val n = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
                System.arraycopy(bytes, offset, buffer, 0, n)
                n
            }, TSInputEncoding.TSInputEncodingUTF8) ?: error("the $grammar parse was cancelled")
            tree.use { SyntaxTree(copy(it), bytes) }
        }
    }

    /** Copies the named nodes of [tree], walking it with one cursor (no recursion, so deep trees are fine). */
    private fun copy(tree: TSTree): SyntaxNode {
        TSTreeCursor(tree.rootNode).use { cursor ->
            val root = node(cursor.currentNode())
            // The copied node at each depth of the cursor; null for an anonymous node, whose insides are skipped.
            val path = arrayListOf<SyntaxNode?>(root)
            while (true) {
                if (path.last() == null || !cursor.gotoFirstChild()) {
                    while (true) {
                        if (path.size == 1) return root
                        path.removeLast()
                        if (cursor.gotoNextSibling()) break
                        cursor.gotoParent()
                    }
                }
                val here = cursor.currentNode()
                val node = if (here.isNamed) node(here).also { path.last()!!.add(it, cursor.currentFieldName()) } else null
                path += node
            }
        }
    }

    private fun node(node: TSNode): SyntaxNode {
        val start = node.startPoint
        val end = node.endPoint
        // A node ending at column 0 ends on the line before.
        val endRow = if (end.column == 0 && end.row > start.row) end.row - 1 else end.row
        return SyntaxNode(node.type, node.isNamed, node.startByte, node.endByte, start.row + 1, endRow + 1)
    }

    private const val CHUNK = 64 * 1024
}
