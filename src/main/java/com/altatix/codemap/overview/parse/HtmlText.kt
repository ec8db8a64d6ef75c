package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads HTML through the "html" grammar. Text comes out the way a browser would show it:
 * block text in document order, each run of inline text becoming one line. Also pulls the
 * page title, its description metas and the image URLs in the text.
 */
object HtmlText {

    private const val GRAMMAR = "html"
    private const val MIN_WORDS = 3

    /** Elements whose text continues the current line instead of starting a new one. */
    private val INLINE = setOf(
        "a", "span", "b", "i", "em", "strong", "code", "small", "sup", "sub", "mark",
        "u", "abbr", "cite", "q", "time", "label",
        "font", "s", "kbd", "var",
    )

    /** Content that never renders as prose; skipped unless a visit is forced. */
    private val UNSEEN = setOf("head", "noscript", "svg", "template", "script", "style")

    /** Meta names and properties that carry a description of the page. */
    private val DESCRIPTIONS = setOf(
        "description", "og:title", "og:description", "twitter:title", "twitter:description",
    )

    /** The named entities decoded; the rest pass through untouched. */
    private val ENTITIES = mapOf(
        "nbsp" to " ", "amp" to "&", "quot" to "\"", "apos" to "'",
        "lt" to "<", "gt" to ">", "rsquo" to "’", "lsquo" to "‘",
        "rdquo" to "”", "ldquo" to "“", "mdash" to "—", "ndash" to "–",
        "hellip" to "…", "copy" to "©", "middot" to "·",
    )

    /**
     * The title and description, then the visible text, as lines of at least [MIN_WORDS]
     * words. Empty if the text does not parse.
     */
    fun read(html: String): List<String> {
        // A parse failure yields no lines instead of an exception.
        val tree = runCatching { SyntaxParser.parse(GRAMMAR, html) }.getOrNull() ?: return emptyList()

        val head = buildList {
            tree.root.walk().filter { it.kind == "element" }.forEach { element ->
                when (tree.tag(element)) {
                    "title" -> addAll(Lines(tree).also { it.visit(element, force = true) }.all())
                    "meta" -> {
                        val attributes = tree.attributes(element)
                        // name wins over property when both exist; lowercasing makes "OG:Title"
                        // match.
                        if ((attributes["name"] ?: attributes["property"])?.lowercase() in DESCRIPTIONS) {
                            // Attribute values come out as source text, so their entities are
                            // decoded here.
                            attributes["content"]?.let { add(decoded(it)) }
                        }
                    }
                }
            }
        }
        // This visit is unforced, so `<head>` is skipped and its title is not read twice.
        val body = Lines(tree).also { it.visit(tree.root) }.all()

        // distinct keeps the first copy, so a description repeating the title appears once, in
        // head order.
        return (head + body)
            // Whitespace runs collapse to one.
            .map { line -> line.split(' ', '\n', '\t', '\r', '\u00a0').filter { it.isNotEmpty() }.joinToString(" ") }
            .filter { it.count { ch -> ch == ' ' } + 1 >= MIN_WORDS }
            .distinct()
    }

    /** The text of the first `<title>` element, or null if there is none or it is blank. */
    fun title(html: String): String? {
        val tree = runCatching { SyntaxParser.parse(GRAMMAR, html) }.getOrNull() ?: return null
        val title = tree.root.walk().firstOrNull { it.kind == "element" && tree.tag(it) == "title" } ?: return null
        return Lines(tree).also { it.visit(title, force = true) }.all().joinToString(" ").trim().ifEmpty { null }
    }

    /** Image URLs in this text: markdown `![…](url)` targets first, then `<img src>` values. */
    fun images(text: String): List<String> {
        // If parsing fails, markdown targets are still returned.
        val tree = runCatching { SyntaxParser.parse(GRAMMAR, text) }.getOrNull()
        val html = tree?.root?.walk()
            ?.filter { it.kind == "element" && tree.tag(it) == "img" }
            ?.mapNotNull { tree.attributes(it)["src"] }?.toList() ?: emptyList()

        val markdown = buildList<String> {
            var at = text.indexOf("![")
            while (at >= 0) {
                val src = text.indexOf("](", at)
                val lineEnd = text.indexOf('\n', at).let { if (it < 0) text.length else it }
                // The "](" must be on the same line as "![". A target with no ')' or space before
                // the line end is dropped, and an empty one like "![x]()" adds nothing.
                if (src in at..<lineEnd) {
                    // The target ends at ')' or a space on the same line.
                    (src + 2..<lineEnd).firstOrNull { text[it] == ')' || text[it] == ' ' }
                        ?.let { if (it > src + 2) add(text.substring(src + 2, it)) }
                }
                // The search resumes just past this "![" whether or not a target was found.
                at = text.indexOf("![", at + 2)
            }
        }
        return (markdown + html).distinct()
    }

    private fun SyntaxTree.tag(element: SyntaxNode): String? =
        element.child("start_tag", "self_closing_tag")?.child("tag_name")?.let { text(it).lowercase() }

    private fun SyntaxTree.attributes(element: SyntaxNode): Map<String, String> =
        element.child("start_tag", "self_closing_tag")?.children.orEmpty()
            .filter { it.kind == "attribute" }
            .mapNotNull { attribute ->
                val name = attribute.child("attribute_name")?.let { text(it).lowercase() } ?: return@mapNotNull null
                // Quoted values sit one node deeper than unquoted ones.
                val value = attribute.child("quoted_attribute_value")?.child("attribute_value")
                    ?: attribute.child("attribute_value")
                    ?: return@mapNotNull null
                // With a repeated attribute name, toMap keeps the last value.
                name to text(value)
            }.toMap()

    private fun entity(written: String): String {
        val name = written.removePrefix("&").removeSuffix(";")
        if (name.startsWith("#")) {
            // "&#x2014;" reads 0x2014 and becomes "—"; digits too large for an Int give null and
            // stay as written.
            val code = if (name.startsWith("#x", ignoreCase = true)) name.drop(2).toIntOrNull(16)
            else name.drop(1).toIntOrNull()
            // Numbers that are no valid code point stay as written.
            return if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else written
        }
        return ENTITIES[name] ?: written
    }

    /** Replaces the entities in an attribute value; an '&' without a close ';' stays as is. */
    private fun decoded(value: String): String = buildString {
        var at = 0
        while (at < value.length) {
            val end = if (value[at] == '&') value.indexOf(';', at) else -1
            // The ';' must fall 2 to 10 characters after '&', so names of 1 to 9 characters
            // decode; "&amp;" ends at at + 4. A farther ';' leaves the '&' as text.
            if (end in (at + 2)..(at + 10)) {
                append(entity(value.substring(at, end + 1)))
                at = end + 1
            } else append(value[at++])
        }
    }

    /**
     * Inline siblings make one line; any other element is a boundary. Block text nested
     * inside inline markup still surfaces.
     */
    private class Lines(private val tree: SyntaxTree) {
        private val lines = mutableListOf<String>()
        private val line = StringBuilder()
        private var end = -1

        fun all(): List<String> { flush(); return lines }

        private fun flush() {
            // Whitespace-only runs are dropped.
            if (line.isNotBlank()) lines += line.toString()
            line.setLength(0)
            end = -1
        }

        private fun add(node: SyntaxNode, text: String) {
            // A gap in the source is a space a browser would render; touching tags are not.
            if (line.isNotEmpty() && node.startByte > end) line.append(' ')
            line.append(text)
            end = node.endByte
        }

        fun visit(node: SyntaxNode, force: Boolean = false) {
            when (node.kind) {
                "document", "fragment" -> node.children.forEach { visit(it) }
                "element" -> {
                    val tag = tree.tag(node)
                    // Hidden content is skipped unless the visit is forced.
                    if (tag in UNSEEN && !force) return
                    val inline = tag in INLINE
                    // Flushing on both sides keeps block text from merging into its neighbours'
                    // lines.
                    if (!inline) flush()
                    node.children.forEach { visit(it) }
                    if (!inline) flush()
                }
                "text" -> add(node, tree.text(node))
                "entity" -> add(node, entity(tree.text(node)))
            }
        }
    }
}
