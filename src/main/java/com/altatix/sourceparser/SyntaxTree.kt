package com.altatix.sourceparser

/** A parsed source: its UTF-8 [bytes] and the [root] of its named nodes. Holds no native memory, so it may be cached. */
class SyntaxTree(val root: SyntaxNode, val bytes: ByteArray) {

    /** The exact source text of [node]. */
    fun text(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}
