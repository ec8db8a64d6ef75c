// Stand-in support: shared by the grammar readers in stubs/grammars (groovy, dotenv, proto), which stand in
// for tree-sitter grammars that no package registry serves.
package com.altatix.stubs.grammars

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/** One text being read by a stand-in grammar: makes [SyntaxNode]s from character ranges, with UTF-8 byte offsets and 1-based lines. */
internal class SourceText(val text: String) {
    private val bytes = text.toByteArray(Charsets.UTF_8)
    private val byteAt = IntArray(text.length + 1)
    private val lineAt = IntArray(text.length + 1)

    init {
        var byte = 0
        var line = 1
        for ((i, c) in text.withIndex()) {
            byteAt[i] = byte
            lineAt[i] = line
            byte += when {
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                c.isHighSurrogate() -> 4
                c.isLowSurrogate() -> 0
                else -> 3
            }
            if (c == '\n') line++
        }
        byteAt[text.length] = byte
        lineAt[text.length] = line
    }

    /** A named node over the characters [from] until [to] (exclusive), holding [children]. */
    fun node(kind: String, from: Int, to: Int, children: List<SyntaxNode> = emptyList()): SyntaxNode =
        SyntaxNode(kind, true, byteAt[from], byteAt[to], lineAt[from], lineAt[maxOf(from, to - 1)])
            .also { node -> children.forEach { node.add(it) } }

    fun tree(root: SyntaxNode): SyntaxTree = SyntaxTree(root, bytes)
}
