package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.CodeUse
import com.altatix.codemap.fileview.CodeUses

/**
 * Finds where a dependency is pulled in, matching each ecosystem's import syntax.
 */
interface ImportTrace {
    /** The ecosystem key this trace answers for. */
    val ecosystem: String

    /**
     * Whether the hits of this trace are worth counting, read separately from [find].
     */
    val counted: Boolean get() = true

    /** Lines that bring in [name], normalized to the shared [CodeUse] shape. */
    fun find(name: String, uses: CodeUses): List<CodeUse>

    companion object {
        // Keyed by each trace's own ecosystem; with a repeated key, associateBy keeps the later
        // trace.
        private val BY_ECOSYSTEM: Map<String, ImportTrace> =
            listOf(GoImports, PubImports, CargoImports, PyPiImports).associateBy { it.ecosystem }

        // Null for any ecosystem without a registered trace.
        fun of(ecosystem: String): ImportTrace? = BY_ECOSYSTEM[ecosystem]
    }
}
