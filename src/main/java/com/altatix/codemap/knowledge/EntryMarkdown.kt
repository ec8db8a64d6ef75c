package com.altatix.codemap.knowledge

import com.altatix.client.Json
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import tools.jackson.databind.node.ObjectNode
import tools.jackson.dataformat.yaml.YAMLMapper
import tools.jackson.dataformat.yaml.YAMLWriteFeature

/**
 * The markdown form of one knowledge entry:
 *
 *  - YAML frontmatter carries every field of the entry except its statements.
 *  - The body is a `# title` heading followed by one paragraph per statement, with each piece of
 *    evidence written as a markdown link `[name](file#Lstart-Lend)` after the statement text, with `%`,
 *    spaces and `)` in the file percent-encoded.
 */
object EntryMarkdown {
    /**
     * The closing and opening fences are written by hand, so Jackson's own document start marker
     * would repeat the opening fence.
     */
    private val yaml = YAMLMapper.builder().disable(YAMLWriteFeature.WRITE_DOC_START_MARKER).build()
    /**
     * The file part stops at `)`, whitespace or `#`, which is why those characters are
     * percent-encoded when written.
     */
    private val LINK = Regex("""\[([^\]]*)]\(([^)\s#]+)#L(\d+)(?:-L(\d+))?\)""")

    /** Renders the entry as its markdown file body. */
    fun render(entry: KnowledgeEntry): String {
        // `statements` is the body, not metadata, so it is left out of the frontmatter.
        val front = Json.mapper.valueToTree<ObjectNode>(entry).also { it.remove("statements") }
        val body =
            entry.statements.joinToString("\n\n") { s ->
                (listOf(s.text.trim()) + s.evidence.map { it.link() }).filter { it.isNotEmpty() }.joinToString(" ")
            }
        return buildString {
            append("---\n")
            append(yaml.writeValueAsString(front).trimEnd())
            append("\n---\n\n# ")
            // On parse this heading is skipped; the title comes back from the frontmatter.
            append(entry.title)
            append("\n\n")
            append(body)
            append("\n")
        }
    }

    /**
     * Parses an entry back out of a file body. Null when the frontmatter is missing or corrupt.
     */
    fun parse(text: String): KnowledgeEntry? {
        val normalized = text.replace("\r\n", "\n")
        if (!normalized.startsWith("---\n")) return null
        // The search starts past the opening fence, so only a later `---` line closes the
        // frontmatter.
        val end = normalized.indexOf("\n---", startIndex = 4).takeIf { it > 0 } ?: return null
        val node = runCatching { yaml.readTree(normalized.substring(4, end)) }.getOrNull() ?: return null
        if (!node.isObject) return null
        val entry = runCatching { Json.mapper.treeToValue(node, KnowledgeEntry::class.java) }.getOrNull() ?: return null
        val bodyStart = normalized.indexOf('\n', startIndex = end + 1).let { if (it < 0) normalized.length else it + 1 }
        return entry.copy(statements = statements(normalized.substring(bodyStart)))
    }

    /** One blank-line-separated paragraph per statement; headings are skipped. */
    fun statements(body: String): List<SummaryStatement> =
        body
            .split(Regex("""\n\s*\n"""))
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith('#') }
            .map { paragraph ->
                val joined = paragraph.lines().joinToString(" ") { it.trim() }
                val evidence =
                    LINK.findAll(joined).map { m ->
                        val start = m.groupValues[3].toInt()
                        // A missing `-L` end means a single line, matching how links are written.
                        val end = m.groupValues[4].toIntOrNull() ?: start
                        // Decoding runs in reverse of encoding, so `%25` goes last: "a%29b" is
                        // written "a%2529b" and must read back as "a%29b", not "a)b".
                        val file = m.groupValues[2].replace("%29", ")").replace("%20", " ").replace("%25", "%")
                        val name = m.groupValues[1]
                        // The label is kept as a name only when it is not what we would generate anyway.
                        SummaryEvidence(file, start, end, name.takeIf { it.isNotEmpty() && it != label(file, start, end) })
                    }.toList()
                val text = joined.replace(LINK, "").replace(Regex("""\s+"""), " ").trim()
                SummaryStatement(text, evidence)
            }

    private fun SummaryEvidence.link(): String =
        "[${name ?: label(file, startLine, endLine)}](${file.replace("%", "%25").replace(" ", "%20").replace(")", "%29")}#L$startLine${if (endLine > startLine) "-L$endLine" else ""})"

    /**
     * For example, "src/a/Foo.kt", 3 and 7 give "Foo.kt:3-7".
     */
    private fun label(file: String, start: Int, end: Int): String =
        file.substringAfterLast('/') + ":" + start + if (end > start) "-$end" else ""
}
