package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads the words a UI page shows. Which words are copy is decided by syntax node kind (a
 * `jsx_text`, the value of a `title=`-style prop, a copy-bearing object key), so a `flex-shrink`
 * in a className or a `console.error("something went wrong")` never reads as copy: those are
 * string literals too, but not any of these node kinds.
 *
 * One walk covers TSX/JSX, Vue, Svelte and raw HTML. An Astro file's frontmatter is blanked out
 * before parsing (same lines, so line numbers survive); the markup below it is parsed as HTML.
 */
object PageCopy {
    /**
     * Astro maps to HTML because its frontmatter is blanked before parsing; JSX goes through the
     * plain JavaScript grammar.
     */
    private val GRAMMARS = mapOf(
        "tsx" to "tsx",
        "jsx" to "javascript",
        "vue" to "vue",
        "svelte" to "svelte",
        "astro" to "html",
        "html" to "html",
        "htm" to "html",
    )

    /** Props, attributes and object keys whose string value is shown text. */
    private val COPY = setOf(
        "title", "description", "label", "heading", "subtitle", "body", "text", "caption",
        "alt", "tagline", "summary", "placeholder", "aria-label",
    )
    private const val MIN_WORDS = 3

    /**
     * A path with no dot yields an empty extension, which no grammar matches.
     */
    fun readable(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in GRAMMARS

    /** (line, copy) per page, sorted by line - distinct pieces on one line are joined into one. */
    fun read(path: String, source: String): List<Pair<Int, String>> {
        val extension = path.substringAfterLast('.', "").lowercase()
        val grammar = GRAMMARS[extension] ?: return emptyList()
        val text = if (extension == "astro") withoutFrontmatter(source) else source
        // A parser failure or a null tree gives an empty list, so an unparsable page reads as
        // having no copy instead of stopping the caller.
        val tree = try {
            SyntaxParser.parse(grammar, text)
        } catch (e: Throwable) {
            null
        } ?: return emptyList()

        val pieces = tree.root.walk().mapNotNull { node -> piece(tree, node)?.let { node.startLine to it } }
            .filter { (_, copy) -> worded(copy) }.toList()
        // Pieces on one line keep walk order, and identical ones collapse, so the same title
        // written twice on a line reads once.
        return pieces.groupBy({ it.first }, { it.second }).toSortedMap()
            .map { (line, copy) -> line to copy.distinct().joinToString(" · ") }
    }

    /** The copy one node carries, or null if it carries none. */
    private fun piece(tree: SyntaxTree, node: SyntaxNode): String? {
        return when (node.kind) {
            // Each text node is read on its own; text around an embedded expression is separate
            // nodes and is not stitched together.
            "jsx_text", "text" -> plain(tree.text(node))

            // `<Dialog title="Log in"/>` - the prop name first, then the plain string it is given,
            // directly or inside `{...}`.
            "jsx_attribute" -> {
                val prop = node.child("property_identifier") ?: return null
                if (tree.text(prop) !in COPY) return null
                // Only a string literal directly inside `{...}` counts; a template literal or a
                // variable there gives no copy.
                val value = node.child("string") ?: node.child("jsx_expression")?.child("string") ?: return null
                string(tree, value)
            }

            // `{ title: "...", description: "..." }` - the key has to be copy, not just any value
            // after a colon.
            "pair" -> {
                val key = node.field("key") ?: return null
                // Quoted keys such as `"title":` match the same as bare ones.
                if (tree.text(key).trim('"', '\'') !in COPY) return null
                string(tree, node.field("value")?.takeIf { it.kind == "string" })
            }

            // `title="Log in"` in HTML-like markup; the attribute name is matched case-insensitively.
            "attribute" -> {
                val name = node.child("attribute_name") ?: return null
                if (tree.text(name).lowercase() !in COPY) return null
                // An unquoted attribute value has no quoted_attribute_value child, so it is never
                // read.
                val value = node.child("quoted_attribute_value")?.child("attribute_value") ?: return null
                plain(tree.text(value))
            }

            else -> null
        }
    }

    /** A JS string node is read only when it is nothing but string fragments (no interpolations). */
    private fun string(tree: SyntaxTree, node: SyntaxNode?): String? {
        node ?: return null
        val fragments = node.children
        // A string node with no children passes this check and reads as empty, which [worded] then
        // drops.
        if (!fragments.all { it.kind == "string_fragment" }) return null
        return plain(fragments.joinToString("") { tree.text(it) })
    }

    // Copy is words; indentation and line breaks inside the source collapse to single spaces.
    private val SPACES = setOf(' ', '\n', '\t', '\r')

    /**
     * For example `  Log` + newline + `   in now ` becomes `Log in now`, three words.
     */
    private fun plain(text: String): String = text.split(*SPACES.toCharArray()).filter { it.isNotEmpty() }.joinToString(" ")

    /** At least [MIN_WORDS] words and a letter, so short labels and numbers do not read as copy. */
    private fun worded(text: String): Boolean = text.count { it == ' ' } + 1 >= MIN_WORDS && text.any { it.isLetter() }

    /** Blank frontmatter's lines, keeping its line count, so lines still point where they did. */
    private fun withoutFrontmatter(source: String): String {
        val lines = source.lines()
        if (lines.firstOrNull()?.trim() != "---") return source
        val end = (1 until lines.size).firstOrNull { lines[it].trim() == "---" } ?: return source
        // Both fences are blanked too: `---`, one code line and `---` become three empty lines, so
        // the markup still starts on line four.
        return (0..end).fold(lines) { acc, i -> acc.toMutableList().also { it[i] = "" }.toList() }.joinToString("\n")
    }
}
