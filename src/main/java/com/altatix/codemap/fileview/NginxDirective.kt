package com.altatix.codemap.fileview

/**
 * One nginx directive: a name, its arguments, the line it starts on, and its own block if it has one.
 */
data class NginxDirective(
    val name: String,
    val args: List<String>,
    val line: Int,
    val block: List<NginxDirective>? = null,
) {
    /** Every directive named [name] in this block, also looking inside the `if` blocks nested in it. */
    fun all(name: String): List<NginxDirective> =
        block.orEmpty().flatMap { child ->
            if (child.name == name) {
                // The search stops at a match, so nothing inside a matching directive is returned.
                listOf(child)
            } else if (child.name == "if") {
                // Only `if` blocks are looked through. Other nested blocks such as `location` are
                // not.
                child.all(name)
            } else {
                emptyList()
            }
        }

    /** The arguments of the first directive named [name] in this block, or null if there is none. */
    fun first(name: String): List<String>? = block.orEmpty().find { it.name == name }?.args
}
