package com.altatix.codemap.workflow

import com.altatix.client.workflow.WorkflowName
import com.altatix.codemap.overview.parse.YamlNode

/**
 * Finds the secret and variable names expressions such as `${{ secrets.NAME }}`
 * and `${{ vars.NAME }}` reference in a [YamlNode] tree. Each result carries
 * the position of its reference.
 */
object WorkflowNames {

    /** Sorted, duplicate-free list of every secret and variable referenced in [root]. */
    fun of(root: YamlNode, source: SourceLines): List<WorkflowName> {
        // Walk the whole tree and collect every reference, keeping the first
        // occurrence of each name as its source location.
        val found = LinkedHashMap<String, WorkflowName>()
        walk(found, source, root)
        // Secrets sort before variables.
        return found.values.sortedWith(compareBy({ it.kind }, { it.name }))
    }

    private val EXPRESSION = Regex("\\$\\{\\{(.*?)}}", RegexOption.DOT_MATCHES_ALL)
    /**
     * The word boundary rejects prefixes such as mysecrets.X.
     */
    private val NAME = Regex("\\b(secrets|vars)\\.([A-Za-z_][A-Za-z0-9_]*)")

    private fun walk(found: LinkedHashMap<String, WorkflowName>, source: SourceLines, node: YamlNode) {
        val value = node.value
        if (value != null) {
            // Match every ${{ … }} expression. An `if:` value is itself an
            // implicit expression; otherwise only text inside braces is an
            // expression.
            val spans =
                if (node.key == "if") {
                    sequenceOf(0 to value)
                } else {
                    // The lazy match with DOT_MATCHES_ALL stops each expression at its first
                    // closing braces, even across lines; the group's start offset places each name
                    // within the whole value.
                    EXPRESSION.findAll(value).mapNotNull { m ->
                        m.groups[1]?.let { it.range.first to it.value }
                    }
                }
            spans.forEach { (base, expression) ->
                NAME.findAll(expression).forEach { m ->
                    val kind = if (m.groupValues[1] == "secrets") "secret" else "variable"
                    val name = m.groupValues[2]
                    // The key joins kind and name, so a secret and a variable that share a name
                    // are kept as two entries.
                    found.putIfAbsent("$kind:$name", WorkflowName(name, kind, source.at(node, base + m.range.first)))
                }
            }
        }
        node.children.forEach { walk(found, source, it) }
    }
}
