package com.altatix.codemap.overview

import com.altatix.codemap.overview.parse.Frontmatter
import com.altatix.codemap.overview.parse.YamlNode

/**
 * Derives a rule file's scope from its own frontmatter, or, failing that, from
 * the folder that holds it.
 */
object RuleScope {

    // Frontmatter keys that name the paths a rule is scoped to.
    private val KEYS = listOf("paths", "globs", "applyTo")

    /**
     * Only files that AiGuides classifies as rules get a scope; any other file yields an empty
     * list.
     */
    fun of(file: String, lines: (String) -> List<String>): List<String> {
        val kind = AiGuides.kindOf(file) ?: return emptyList()
        if (kind.second != "rules") return emptyList()
        // Frontmatter that is unreadable or fails to parse leaves node null, so the rule falls
        // through to folder scoping.
        val node = runCatching { Frontmatter.of(lines(file)) }.getOrNull()

        // A rule that always applies, and the catch-all globs, name no scope.
        if (node?.get("alwaysApply")?.value == "true") return emptyList()

        val named = KEYS.flatMap { node?.get(it)?.strings ?: emptyList() }
            .flatMap { it.split(",") }
            .map { it.trim().trim('"', '\'') }
            .filter { it.isNotEmpty() && it != "**" && it != "**/*" }
            .distinct()
        if (named.isNotEmpty()) return named

        // With no paths key, scope by the folder above the first dot-folder
        // (`.cursor`, `.github`), so `app/.cursor/rules/db.mdc` lands at `app`.
        val parts = file.split("/").dropLast(1)
        // With no dot-folder, home is -1 and the whole parent path is used. A rule directly under
        // a top-level dot-folder yields an empty folder, and so no scope.
        val home = parts.indexOfFirst { it.startsWith(".") }
        val folder = (if (home >= 0) parts.take(home) else parts).joinToString("/")
        return if (folder.isEmpty()) emptyList() else listOf(folder)
    }
}
