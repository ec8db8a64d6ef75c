package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.CodeUse
import com.altatix.codemap.fileview.CodeUses

/** npm imports a module as a quoted specifier — either the package itself or a path under it. */
object NpmImports : ImportTrace {
    override val ecosystem = "npm"

    /**
     * A closing quote or slash keeps `react` from matching `react-dom`; all three JavaScript quote
     * styles count.
     */
    override fun find(name: String, uses: CodeUses): List<CodeUse> =
        uses.find(name) { line -> QUOTES.any { q -> "$q$name$q" in line || "$q$name/" in line } }

    private val QUOTES = listOf("'", "\"", "`")
}
