package com.altatix.sourceparser

/**
 * One named node of a parsed [SyntaxTree], copied out of the parser so it holds no native memory.
 *
 * [children] are the NAMED children only, in source order; each node is one instance within its tree,
 * so nodes may be compared by identity. Lines are 1-based; [endLine] is inclusive, so a node that ends
 * at the start of a line ends on the line before. Byte offsets index [SyntaxTree.bytes] (UTF-8).
 */
class SyntaxNode(
    val kind: String,
    val isNamed: Boolean,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
) {
    private val named = ArrayList<SyntaxNode>()
    private val fieldNames = ArrayList<String?>()

    val children: List<SyntaxNode> get() = named

    var parent: SyntaxNode? = null
        private set

    /** comment, line_comment, block_comment, multiline_comment and the like. */
    val isComment: Boolean get() = kind == "comment" || kind.endsWith("_comment")

    /** Appends [child] as the last named child, under the grammar field [field] when it has one. */
    internal fun add(child: SyntaxNode, field: String? = null) {
        child.parent = this
        named += child
        fieldNames += field
    }

    /** The first named child whose kind is one of [kinds]. */
    fun child(vararg kinds: String): SyntaxNode? = named.firstOrNull { it.kind in kinds }

    /** The first child under the grammar field [name]. */
    fun field(name: String): SyntaxNode? = named.indices.firstOrNull { fieldNames[it] == name }?.let(named::get)

    /** Every child under the grammar field [name], in order. */
    fun fields(name: String): List<SyntaxNode> = named.filterIndexed { i, _ -> fieldNames[i] == name }

    /** This node and all named nodes below it, in pre-order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque(listOf(this@SyntaxNode))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            for (i in node.named.indices.reversed()) stack.addLast(node.named[i])
        }
    }

    override fun toString(): String = "$kind[$startLine-$endLine]"
}
