package com.altatix.codemap.datatree

import com.altatix.client.datatree.DataNode
import com.altatix.client.datatree.DataText
import com.altatix.client.datatree.DataTree
import com.altatix.codemap.overview.parse.YamlNode
import com.altatix.codemap.overview.parse.YamlTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Reads data text into one [DataTree]. */
object DataTrees {

    /** Reads [request]'s text into a data tree off the caller's thread. */
    suspend fun tree(request: DataText): DataTree =
        runInterruptible(Dispatchers.IO) { read(request.text) }

    /**
     * Reads [text] into a data tree. A blank document is an empty tree; one
     * [YamlTree] finds no documents in is an empty, unparsed tree.
     */
    fun read(text: String): DataTree {
        // Blank text is checked first so that it counts as a parsed, empty tree and not as a
        // failed parse.
        if (text.isBlank()) return DataTree(emptyList(), parsed = true)
        val roots = YamlTree.all(text)
        // Non-blank text in which YamlTree finds no documents gives an empty tree marked unparsed,
        // so callers can tell it from a blank file.
        return if (roots.isEmpty()) DataTree(emptyList(), parsed = false)
        else DataTree(roots.map(::node), parsed = true)
    }

    /** Maps one node of [YamlTree]'s tree onto the shared [DataNode]. */
    private fun node(n: YamlNode): DataNode =
        n.type
            ?.let { DataNode(n.key, n.line, it, n.value) }
            ?: DataNode(n.key, n.line, if (n.list) "array" else "object", children = n.children.map(::node))
}
