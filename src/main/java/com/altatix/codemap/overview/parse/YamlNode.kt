package com.altatix.codemap.overview.parse

/**
 * A YAML node with provenance:
 * - [key] the field name in the parent mapping (null for sequence items / the document root)
 * - [line] 1-based line where this node starts
 * - [value] the scalar text; null for mapping/sequence nodes
 * - [children] mapping entries in document order (empty for scalars); a [list] node keeps its items here
 * - [type] the scalar's kind ("number", "boolean", "null" or "string"); null for other nodes
 *
 * Built from the SnakeYAML composed tree so line numbers are exact.
 */
class YamlNode(
    val key: String?,
    val line: Int,
    val value: String?,
    val children: List<YamlNode>,
    val list: Boolean = false,
    val type: String? = null,
) {
    /** First child with the given key, or null. */
    operator fun get(name: String): YamlNode? = children.firstOrNull { it.key == name }

    /** Navigate by a path of keys (e.g. `node.at("paths")` or `at("info", "version")`). */
    fun at(vararg names: String): YamlNode? = names.fold(this as YamlNode?) { node, name -> node?.get(name) }

    /** The scalar text of a node, or the children's scalar texts for a node without its own value. */
    val strings: List<String>
        get() = if (value != null) listOf(value) else children.mapNotNull { it.value }

    /** True when this is a mapping node (has children, no scalar value). */
    val mapping: Boolean
        get() = !list && value == null && children.isNotEmpty()

    /** The non-blank scalar text, or null when this isn't a present scalar. */
    val text: String?
        get() = value?.takeIf { it.isNotBlank() }
}
