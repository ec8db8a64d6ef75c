package com.altatix.codemap.overview.parse

import java.io.StringReader
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag

/**
 * Builds a [YamlNode] tree from YAML text using SnakeYAML's composed node graph, which keeps each
 * node's start line. Returns null for empty/invalid input.
 */
internal object YamlTree {

    private const val MAX_DEPTH = 64
    private const val MERGE = "<<"

    fun read(text: String): YamlNode? = runCatching {
        // SnakeYAML marks are 0-based, so +1 gives 1-based lines. Parse errors become null.
        yaml().compose(StringReader(text))?.let { node(it, key = null, line = it.startMark.line + 1, depth = 0) }
    }.getOrNull()

    /** Every composed document in the stream, in order (a multi-document stream yields several roots). */
    fun all(text: String): List<YamlNode> = runCatching {
        yaml().composeAll(StringReader(text)).mapNotNull { it?.let { root -> node(root, null, root.startMark.line + 1, 0) } }
    }.getOrDefault(emptyList())

    /** A SnakeYAML loader with default options. */
    private fun yaml(): Yaml = Yaml(LoaderOptions())

    private fun node(node: Node, key: String?, line: Int, depth: Int): YamlNode = when {
        // Cap nesting so a deeply nested (or alias-bombed) document can't blow the stack.
        depth > MAX_DEPTH -> YamlNode(key, line, null, emptyList())
        node is ScalarNode -> YamlNode(key, line, if (node.tag == Tag.NULL) null else node.value, emptyList(), type = type(node.tag))
        node is SequenceNode -> YamlNode(key, line, null, node.value.map { node(it, null, it.startMark.line + 1, depth + 1) }, list = true)
        node is MappingNode -> YamlNode(key, line, null, entries(node, depth))
        else -> YamlNode(key, line, null, emptyList())
    }

    private fun type(tag: Tag): String = when (tag) {
        Tag.INT, Tag.FLOAT -> "number"
        Tag.BOOL -> "boolean"
        Tag.NULL -> "null"
        else -> "string"
    }

    /**
     * The mapping's entries in document order, followed by the entries of each `<<` merge mapping as
     * fallback children — skipping any key that the explicit entries (or an earlier merge) already define.
     */
    private fun entries(mapping: MappingNode, depth: Int): List<YamlNode> {
        val own = mutableListOf<YamlNode>()
        val merged = mutableListOf<YamlNode>()
        for (tuple in mapping.value) {
            // Entries with non-scalar keys are dropped.
            val name = (tuple.keyNode as? ScalarNode)?.value ?: continue
            val valueNode = tuple.valueNode
            // At the depth cap a `<<` key is kept as an ordinary entry instead of being merged.
            if (name == MERGE && depth < MAX_DEPTH) {
                val sources = if (valueNode is SequenceNode) valueNode.value else listOf(valueNode)
                sources.filterIsInstance<MappingNode>().forEach { merged += entries(it, depth + 1) }
            } else {
                // The line comes from the key node, so an entry points at its key's line.
                own += node(valueNode, name, tuple.keyNode.startMark.line + 1, depth + 1)
            }
        }
        val defined = own.mapTo(HashSet()) { it.key }
        // The set starts with the explicit keys, and add returns false for any key already
        // present, so a merged entry is kept only if no explicit entry or earlier merge defined
        // it. Example: own [a, b], merged [b, c, c] gives [a, b, c].
        return own + merged.filter { defined.add(it.key) }
    }
}
