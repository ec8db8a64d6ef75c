package com.altatix.codemap.overview.parse

/**
 * The YAML block a Markdown page opens with, between its `---` marks.
 */
object Frontmatter {

    fun of(lines: List<String>): YamlNode? {
        if (lines.firstOrNull()?.trim() != "---") return null
        // The search starts after the opening mark. Without a closing mark the page has no
        // frontmatter.
        val end = (1 until lines.size).firstOrNull { lines[it].trim() == "---" } ?: return null
        return YamlTree.read(lines.subList(1, end).joinToString("\n"))
    }
}
