package com.altatix.codemap.fileview

import com.altatix.client.fileview.CodeUse

/** Finds where a word is used in code. */
fun interface CodeUses {
    /** Code uses of [word], as filtered by [holds]. */
    fun find(word: String, holds: (String) -> Boolean): List<CodeUse>

    companion object {
        /** Finds no uses. */
        val NONE: CodeUses = CodeUses { _, _ -> emptyList() }

        /** Whether [path] is code a name can be "used" in. */
        fun isCode(path: String): Boolean {
            val name = path.substringAfterLast('/')
            // Files such as ".env.local" are excluded even though their last extension is not
            // listed.
            if (name.startsWith(".env")) return false
            // A name with no dot yields an empty extension, which is not listed, so it counts as
            // code.
            val extension = name.substringAfterLast('.', "").lowercase()
            // Any path containing "node_modules/" is excluded, at any depth.
            return extension !in NOT_CODE && "node_modules/" !in path
        }

        /** Extensions of files that are not code. */
        private val NOT_CODE = setOf(
            "yml", "yaml", "json", "md", "mdx", "env", "properties", "lock", "toml",
            "txt", "csv", "xml", "html", "svg", "sql",
        )
    }
}
