package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxParser

/**
 * Reads string literals that hold paths out of source files, and finds Swift imports.
 */
object SourceStrings {
    /** The node kinds that hold string literals. */
    private val STRINGS: Set<String> = setOf(
        "string",
        "string_literal",
        "line_string_literal",
        "multiline_string_literal",
        "template_string",
        "interpreted_string_literal",
        "raw_string_literal",
    )

    /**
     * Quote marks and string prefix letters, so `f"/api"` passes while `"api/v1"` does not.
     */
    private const val OPENERS = "\"'`fFrRbBuU@"

    /**
     * The path-like literals in [source], each with the line its string starts on; empty when the
     * source cannot be parsed.
     */
    fun paths(grammar: String, source: String): List<Pair<String, Int>> {
        // A source that fails to parse gives no paths rather than an error.
        val tree = runCatching { SyntaxParser.parse(grammar, source) }.getOrNull() ?: return emptyList()
        return tree.root.walk()
            .filter { it.kind in STRINGS }
            .mapNotNull { node ->
                val text = tree.text(node)
                val at = text.indexOf('/')
                if (at < 0) return@mapNotNull null
                // Only quotes and string prefixes may come before the first slash.
                val prefix = text.substring(0, at)
                if (!prefix.all { it in OPENERS }) return@mapNotNull null
                val rest = text.substring(at)
                // The path stops at the first other character: `"/users/{id}?x=1"` gives
                // `/users/{id}`.
                val path = rest.takeWhile { it.isLetterOrDigit() || it in "/_.-{}:" }
                // A lone `/` is not kept as a path.
                if (path.length > 1) path to node.startLine else null
            }
            .toList()
    }

    /** True when the literal is the prefix or a path under it. */
    fun under(literal: String, prefix: String): Boolean =
        literal == prefix || literal.startsWith("$prefix/")

    /**
     * The line of the first import declaration in the Swift [source] that names [module], or null.
     */
    fun swiftImport(source: String, module: String): Int? {
        // A plain text check skips parsing sources that never mention the module.
        if (module !in source) return null
        val tree = runCatching { SyntaxParser.parse("swift", source) }.getOrNull() ?: return null
        // An import counts when any leaf token inside it reads exactly [module].
        return tree.root.walk()
            .firstOrNull { node ->
                node.kind == "import_declaration" &&
                    node.walk().any { it.children.isEmpty() && tree.text(it) == module }
            }
            ?.startLine
    }
}
