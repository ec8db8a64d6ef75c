package com.altatix.codemap.health.probe

import tools.jackson.databind.JsonNode

/**
 * One probe as it is written in a catalog's YAML, handed to a [ProbeKind].
 * Blank values count as missing.
 */
class ProbeSpec(private val node: JsonNode, val where: String) {

    /**
     * Objects, arrays and blank text all read as null.
     */
    fun text(name: String): String? = node[name]?.takeIf { it.isValueNode }?.asString()?.takeIf { it.isNotBlank() }

    fun required(name: String): String = requireNotNull(text(name)) { "$where: `$name` is missing" }

    /** Either a scalar or a list. */
    fun strings(name: String): List<String> {
        val node = this.node[name] ?: return emptyList()
        // A missing key gives an empty list. Blank entries are dropped, so a list holding only
        // blanks is empty too.
        return if (node.isArray) node.values().mapNotNull { it.asString()?.takeIf { s -> s.isNotBlank() } }
        else listOfNotNull(node.asString()?.takeIf { it.isNotBlank() })
    }

    fun requiredStrings(name: String): List<String> = strings(name).also {
        require(it.isNotEmpty()) { "$where: `$name` is missing" }
    }
}
