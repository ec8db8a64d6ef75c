package com.altatix.codemap.health.probe.common

import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.parse.YamlNode
import com.altatix.codemap.overview.parse.YamlTree
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/** A JSON document read into the shared [YamlNode] shape. */
internal object JsonDoc {

    private const val GRAMMAR = "json"

    /** The document at [path]: the YAML reading when it gives a mapping or a list, otherwise the JSON
     *  grammar's first named, non-comment node. Null when the file is missing or neither reading works. */
    fun read(folder: OpenFolder, path: String): YamlNode? {
        if (!folder.has(path)) return null
        // JSON is nearly always valid YAML, so the YAML reading comes first. A scalar result means
        // it missed the structure, so the JSON grammar is used instead.
        YamlTree.read(folder.text(path))?.let { doc ->
            if (doc.mapping || doc.list) return doc
        }
        val tree = folder.tree(path, GRAMMAR) ?: return null
        // Leading comments are skipped. A file with no named node gives null.
        return node(tree, tree.root.children.firstOrNull { it.isNamed && !it.isComment } ?: return null, null)
    }

    /**
     * Any kind not listed, JSON `null` among them, becomes a null value typed "null".
     */
    private fun node(tree: SyntaxTree, syntax: SyntaxNode, key: String?): YamlNode = when (syntax.kind) {
        "object" -> YamlNode(
            key = key,
            line = syntax.startLine,
            value = null,
            children = syntax.children
                .filter { it.kind == "pair" }
                .mapNotNull { pair ->
                    val name = string(tree, pair.field("key") ?: return@mapNotNull null) ?: return@mapNotNull null
                    val child = node(tree, pair.field("value") ?: return@mapNotNull null, name)
                    // Rebuilt so the line is the pair's start, where the key is, not the value's.
                    YamlNode(name, pair.startLine, child.value, child.children, child.list, child.type)
                },
        )
        "array" -> YamlNode(
            key = key,
            line = syntax.startLine,
            value = null,
            list = true,
            children = syntax.children.filter { it.isNamed && !it.isComment }.map { node(tree, it, null) },
        )
        "string" -> YamlNode(key, syntax.startLine, tree.text(syntax).removeSurrounding("\""), children = emptyList(), type = "string")
        "number" -> YamlNode(key, syntax.startLine, tree.text(syntax), children = emptyList(), type = "number")
        "true", "false" -> YamlNode(key, syntax.startLine, syntax.kind, children = emptyList(), type = "boolean")
        else -> YamlNode(key, syntax.startLine, null, children = emptyList(), type = "null")
    }

    /** The text of a `string` node without its surrounding quotes; escapes are left as written. */
    private fun string(tree: SyntaxTree, syntax: SyntaxNode): String =
        tree.text(syntax).removeSurrounding("\"")
}
