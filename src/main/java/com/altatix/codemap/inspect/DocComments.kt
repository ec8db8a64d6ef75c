package com.altatix.codemap.inspect

/**
 * Turns the doc comment attached to a candidate into a short Markdown summary.
 */
object DocComments {

    // An annotation between the doc comment and the declaration.
    private val ANNOTATION = Regex("""^\s*(@\w[\w.]*(\(.*\))?|#\[.*]|\[\w+.*])\s*$""")
    /**
     * Removes one leading marker per line plus at most one space after it, so deeper indentation
     * survives.
     */
    private val MARKERS = Regex("""^\s*(/\*\*?|\*/|\*(?!/)|///?|#+)( ?)""")
    private val HASH_COMMENTS = setOf("ruby", "bash", "make")
    private val LICENCE = Regex("""(?i)copyright|licen[cs]ed|SPDX-License|all rights reserved""")
    private val TAG = Regex("""^@(\w+)\s*(.*)$""")
    private val NAMED_TAGS = setOf("param", "property", "throws", "exception", "sample", "constructor")
    private val LIST = Regex("""^(\s*)([-*+]|\d+[.)])\s+""")
    /**
     * A capitalised label of at most 41 characters followed by a colon, such as "Returns:" at the
     * start of a paragraph.
     */
    private val LEAD_IN = Regex("""^([A-Z][\w ,'()-]{0,40}):(\s|$)""")
    /**
     * The optional label is matched but dropped. The link uses only the target, with # turned into
     * a dot.
     */
    private val JAVADOC_LINK = Regex("""\{@link(?:plain)?\s+([^}\s]+)(?:\s+([^}]+))?}""")
    private val JAVADOC_CODE = Regex("""\{@(?:code|literal)\s+([^}]*)}""")
    /**
     * Skips a bracket preceded by a word character, backtick, ! or ], or followed by ( or [, so
     * existing Markdown links, images and reference links stay as they are.
     */
    private val KDOC_LINK = Regex("""(?<![\w`!\]])\[([A-Za-z_][\w.#]*)](?![(\[])""")

    /** The doc comment attached to [line], already cleaned — or null. */
    fun of(text: String, line: Int, language: String?): String? {
        val lines = text.lines()
        // line is 1-based, so line - 2 indexes the line just above the declaration.
        if (line !in 1..lines.size) return null
        if (language == "python") return docstring(lines, line)
        // Annotations stack between the comment and the declaration.
        var at = line - 2
        while (at >= 0 && ANNOTATION.matches(lines[at])) at--
        if (at < 0) return null
        val end = lines[at].trim()
        val block = mutableListOf<String>()
        when {
            end.endsWith("*/") -> {
                // `>= 0`: the block can legitimately open on the first line.
                while (at >= 0) {
                    block.add(0, lines[at])
                    if (lines[at].trim().startsWith("/*")) break
                    at--
                }
                if (block.firstOrNull()?.trim()?.startsWith("/*") != true) return null
            }
            // && binds tighter than ||, so // opens a block in any language, but # only in
            // HASH_COMMENTS.
            end.startsWith("//") || end.startsWith("#") && language in HASH_COMMENTS -> {
                // By whichever marker this line opened with. A `///` can share its
                // block with plain `//` comments, but never with a `#`.
                val marker = if (end.startsWith("//")) "//" else "#"
                // A blank or uncommented line ends the run, so the block must sit directly above.
                while (at >= 0 && lines[at].trim().startsWith(marker)) {
                    block.add(0, lines[at]); at--
                }
            }
            else -> return null
        }
        return clean(block)
    }

    /**
     * A format-independent text header at the top of the file: the Python module
     * docstring when the language has one, the leading comment block otherwise.
     */
    fun header(text: String, language: String?): String? {
        val lines = text.lines()
        if (language == "python") return docstring(lines, line = 0)
        var at = 0
        // A shebang counts only at column 0, since this line is not trimmed.
        while (at < lines.size && (lines[at].isBlank() || lines[at].startsWith("#!"))) at++
        if (at >= lines.size) return null
        val first = lines[at].trim()
        val block = mutableListOf<String>()
        when {
            first.startsWith("/*") -> {
                while (at < lines.size) {
                    block.add(lines[at])
                    if ("*/" in lines[at]) break
                    at++
                }
            }
            first.startsWith("//") || first.startsWith("#") && language in HASH_COMMENTS -> {
                // The whole leading run of line comments, not just one line.
                val marker = if (first.startsWith("//")) "//" else "#"
                while (at < lines.size && lines[at].trim().startsWith(marker)) {
                    block.add(lines[at]); at++
                }
            }
            else -> return null
        }
        // A header that mentions a licence is licence, not documentation.
        val cleaned = clean(block)
        return cleaned?.takeUnless { LICENCE.containsMatchIn(it) }
    }

    /** The docstring opening on or straight after [line] — the header when it is 0. */
    private fun docstring(lines: List<String>, line: Int): String? {
        // Skip the rest of a signature that spans lines up to its `:`.
        var at = line
        if (line > 0) {
            at = line - 1
            // From the declaration line on, find the first line ending in ':'. If there is none,
            // at runs past the end and the result is null.
            while (at < lines.size && !lines[at].trimEnd().endsWith(":")) at++
            at++
        }
        // A comment block can also lead the body, before the docstring.
        while (at < lines.size && (lines[at].isBlank() || lines[at].trim().startsWith("#"))) at++
        if (at >= lines.size) return null
        val s = lines[at].trim()
        // Only a lowercase r prefix is recognised. Any other prefix yields no docstring.
        val open = listOf("\"\"\"", "'''").firstOrNull { s.removePrefix("r").startsWith(it) }
            ?: return null
        val block = mutableListOf<String>()
        val first = lines[at].trim().removePrefix("r").removePrefix(open)
        // Opening and closing quotes on one line, as in """Summary.""", give just the text between
        // them.
        if (open in first) return clean(listOf(first.substringBefore(open)))
        block.add(first); at++
        while (at < lines.size) {
            if (open in lines[at]) { block.add(lines[at].substringBefore(open)); break }
            block.add(lines[at]); at++
        }
        return clean(block)
    }

    /**
     * A name as a link: `[\`Name\`](ref:Name)`.
     */
    fun ref(name: String): String = "[`$name`](ref:$name)"

    /**
     * Strip comment markers and tags, keep the prose, tidy it into Markdown.
     * Null when fewer than six letters survive.
     */
    fun clean(block: List<String>): String? {
        val lines = block.map { line ->
            line.replace(Regex("""\*/\s*$"""), "")
                .replace(MARKERS, "")
                .trimEnd()
        }

        val body = mutableListOf<String>()
        val tags = mutableListOf<StringBuilder>()
        var fenced = false
        for (line in lines) {
            val t = line.trim()
            if (t.startsWith("```")) fenced = !fenced
            // Inside a code fence nothing is a tag.
            val tag = if (fenced) null else TAG.find(t)
            when {
                tag != null -> {
                    val name = tag.groupValues[1]
                    val rest = tag.groupValues[2]
                    tags.add(
                        if (name in NAMED_TAGS && rest.isNotBlank())
                            StringBuilder(("**@$name** `${rest.substringBefore(' ')}` " + rest.substringAfter(' ', "")).trimEnd())
                        else StringBuilder("**@$name** $rest".trimEnd()),
                    )
                }
                // A wrapped tag continues its own line.
                tags.isNotEmpty() && t.isNotEmpty() && !fenced && !t.startsWith("```") -> tags.last().append(' ').append(t)
                else -> body.add(line)
            }
        }

        // Prose re-flows; lists and code keep their shape.
            val paragraphs = mutableListOf<String>()
        var current = mutableListOf<String>()
        fun flush() {
            if (current.isEmpty()) return
            // One list item or a leading fence keeps the line breaks of the whole paragraph.
            val listy = current.any { LIST.containsMatchIn(it) } || current.first().trim().startsWith("```")
            val text = if (listy) current.joinToString("\n") { it.trimEnd() }
                       else current.joinToString(" ") { it.trim() }
            // A short label of at most five words gets emphasised.
            paragraphs += text.trimStart().replace(LEAD_IN) { m ->
                if (m.groupValues[1].split(' ').size <= 5) "**${m.groupValues[1]}:**${m.groupValues[2]}"
                else m.value
            }
            current = mutableListOf()
        }
        // Reset, since the tag pass can end inside an unclosed fence.
        fenced = false
        for (line in body) {
            // A fence opens a paragraph of its own, even straight after prose.
            if (line.trim().startsWith("```")) { if (!fenced) flush(); fenced = !fenced }
            if (line.isBlank() && !fenced) flush() else current.add(line)
        }
        flush()
        val items = tags.map { "- $it" }
        // Tags follow the prose as a single bullet-list paragraph.
        val all = (paragraphs + listOfNotNull(items.takeIf { it.isNotEmpty() }?.joinToString("\n")))
            .joinToString("\n\n") { inline(it) }.trim()
        // Fewer than six letters is noise, not a summary.
        return all.takeIf { it.count { c -> c.isLetter() } >= 6 }
    }

    /**
     * Javadoc and KDoc inline tags become Markdown: code tags become code spans,
     * link tags become links.
     */
    private fun inline(text: String): String {
        if (text.trimStart().startsWith("```")) return text // code is quoted verbatim
        // Never rewrite inside inline code: `[name](ref:name)` as an example is
        // supposed to be literal. Code spans are the odd-numbered split parts.
        return text.split('`').mapIndexed { i, part ->
            if (i % 2 == 1) "`$part`" else part
                .replace(JAVADOC_CODE) { "`${it.groupValues[1].trim()}`" }
                .replace(JAVADOC_LINK) { ref(it.groupValues[1].replace('#', '.')) }
                .replace(KDOC_LINK) { ref(it.groupValues[1].replace('#', '.')) }
        }.joinToString("")
    }
}
