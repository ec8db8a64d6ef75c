package com.altatix.diagram.infra

/** Reads the top-level blocks of a Terraform (HCL) file: `resource "aws_s3_bucket" "x" { … }`, `module "m" { … }`. */
object TerraformReader {
    private val HEADER = Regex("""^([A-Za-z_][\w-]*)((?:\s+(?:"[^"]*"|[A-Za-z_][\w-]*))*)\s*\{""")
    private val LABEL = Regex(""""([^"]*)"|([A-Za-z_][\w-]*)""")
    private val HEREDOC = Regex("""<<-?\s*([A-Za-z_]\w*)\s*$""")
    private val ATTRIBUTE = Regex("""^([A-Za-z_][\w-]*)\s*=\s*"([^"]*)"\s*$""")

    /** Every top-level block of [text] in file order; [file] names the file for the caller only. */
    fun read(file: String, text: String): List<TerraformBlock> {
        val out = ArrayList<TerraformBlock>()
        var attributes = LinkedHashMap<String, String>()
        var depth = 0
        var heredoc: String? = null
        var comment = false
        text.lines().forEachIndexed { index, raw ->
            heredoc?.let { end -> if (raw.trim() == end) heredoc = null; return@forEachIndexed }
            val line = code(raw, comment).also { comment = it.second }.first.trim()
            if (depth == 0) {
                HEADER.find(line)?.let { header ->
                    val labels = LABEL.findAll(header.groupValues[2]).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
                    attributes = LinkedHashMap()
                    out += TerraformBlock(header.groupValues[1], labels.firstOrNull() ?: "", attributes, index + 1)
                }
            } else if (depth == 1) {
                ATTRIBUTE.find(line)?.let { attributes[it.groupValues[1]] = it.groupValues[2] }
            }
            depth = maxOf(0, depth + braces(line))
            HEREDOC.find(line)?.let { heredoc = it.groupValues[1] }
        }
        return out
    }

    /** One top-level block: its [kind], first label [type] (`""` when none), top-level string [attributes] and [line]. */
    class TerraformBlock(val kind: String, val type: String, val attributes: Map<String, String>, val line: Int)

    /** [raw] without comments (`#`, `//`, `/* */`), and whether a block comment is still open after it. */
    private fun code(raw: String, inComment: Boolean): Pair<String, Boolean> {
        val out = StringBuilder()
        var comment = inComment
        var string = false
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            when {
                comment -> if (raw.startsWith("*/", i)) { comment = false; i++ }
                string -> { out.append(c); if (c == '\\') { out.append(raw.getOrElse(i + 1) { ' ' }); i++ } else if (c == '"') string = false }
                c == '"' -> { string = true; out.append(c) }
                c == '#' || raw.startsWith("//", i) -> break
                raw.startsWith("/*", i) -> { comment = true; i++ }
                else -> out.append(c)
            }
            i++
        }
        return out.toString() to comment
    }

    /** Braces opened minus closed on a comment-free line, outside strings. */
    private fun braces(line: String): Int {
        var n = 0
        var string = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (string) { if (c == '\\') i++ else if (c == '"') string = false }
            else when (c) { '"' -> string = true; '{' -> n++; '}' -> n-- }
            i++
        }
        return n
    }
}
