package com.altatix.codemap.overview

import com.altatix.client.response.OverviewAiGuide
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.Frontmatter

/**
 * AI-guide docs found among the files of [folder]. Paths under `worktrees` or `node_modules`
 * are skipped.
 *
 * The path is the provider: `.claude/` is Claude, `.cursor/` Cursor, `.github/` Copilot, a named
 * file (`CLAUDE.md`, `GEMINI.md`, `.cursorrules`, ...) its own tool. Markdown files in a `rules/`
 * `skills/` `agents/` `commands/` `prompts/` `workflows/` folder under a provider home take the
 * kind of that folder; a markdown file directly in a home is a rule. Anything else is dropped.
 *
 * `name` reads the frontmatter, falling back to the first `# ` heading, then to the path (a
 * `SKILL.md` falls back to its folder). `description` reads the frontmatter. Sorted by tool,
 * then kind, then depth, then path.
 */
class AiGuides(private val folder: OpenFolder) {
    /**
     * Every tool and kind kindOf returns is listed, so indexOf never gives -1. Depth puts
     * `CLAUDE.md` (0 slashes) before `.claude/rules/a.md` (2).
     */
    fun find(): List<OverviewAiGuide> = folder.files.mapNotNull { path ->
        val (tool, kind) = kindOf(path) ?: return@mapNotNull null
        guide(tool, kind, path)
    }.sortedWith(
        compareBy<OverviewAiGuide> { TOOLS.indexOf(it.tool) }
            .thenBy { KINDS.indexOf(it.kind) }
            .thenBy { it.path.count { c -> c == '/' } }
            .thenBy { it.path },
    )

    private fun guide(tool: String, kind: String, path: String): OverviewAiGuide {
        val lines = folder.lines(path)
        val front = Frontmatter.of(lines)
        val heading = lines.firstOrNull { it.startsWith("# ") }?.removePrefix("# ")?.trim()
        // `.claude/skills/pdf/SKILL.md` falls back to "pdf".
        val fallback = if (FileNames.name(path) == SKILL) path.substringBeforeLast('/').substringAfterLast('/') else path
        return OverviewAiGuide(
            tool = tool,
            kind = kind,
            path = path,
            title = front?.get("name")?.value ?: heading ?: fallback,
            description = front?.get("description")?.value,
        )
    }

    companion object {
        /** Tool order used for sorting. */
        private val TOOLS = listOf("Any agent", "Claude", "Codex", "Cursor", "Copilot", "Gemini", "Grok", "Windsurf", "Cline", "Junie")

        /** Kinds within a tool, in order. */
        private val KINDS = listOf("rules", "skill", "agent", "command")

        private const val SKILL = "SKILL.md"

        /** File extensions that count as markdown. */
        private val MARKDOWN = setOf("md", "mdc", "mdx")

        /** Provider home folders and the tool each belongs to. */
        private val HOMES = mapOf(
            ".claude" to "Claude",
            ".codex" to "Codex",
            ".agents" to "Any agent",
            ".cursor" to "Cursor",
            ".gemini" to "Gemini",
            ".grok" to "Grok",
            ".windsurf" to "Windsurf",
            ".junie" to "Junie",
        )

        /** File names that alone mark a file as a tool's rules. */
        private val NAMED = mapOf(
            "CLAUDE.md" to "Claude",
            "CLAUDE.local.md" to "Claude",
            "AGENTS.md" to "Any agent",
            "AGENT.md" to "Any agent",
            "GEMINI.md" to "Gemini",
            "GROK.md" to "Grok",
            ".cursorrules" to "Cursor",
            ".windsurfrules" to "Windsurf",
            ".clinerules" to "Cline",
        )

        /** Folder names inside a home and the kind they give. */
        private val FOLDER_KINDS = mapOf(
            "rules" to "rules",
            "skills" to "skill",
            "agents" to "agent",
            "commands" to "command",
            "prompts" to "command",
            "workflows" to "command",
        )

        /** `(tool, kind)` for a path, or null. */
        fun kindOf(path: String): Pair<String, String>? {
            val segments = path.split('/')
            val name = segments.last()
            // A name without a dot yields "", which is not markdown. `README.MD` counts because
            // the extension is lowercased.
            val markdown = name.substringAfterLast('.', "").lowercase() in MARKDOWN

            // The skip applies to any segment, so `node_modules/x/CLAUDE.md` is dropped before the
            // named-file check.
            if ("worktrees" in segments || "node_modules" in segments) return null

            // Named files are matched before the markdown test, so `.cursorrules` counts without
            // an extension. They also beat any home, so `.cursor/GEMINI.md` is Gemini.
            NAMED[name]?.let { return it to "rules" }

            // The first home segment anywhere in the path decides the tool, so
            // `pkg/.claude/rules/a.md` is Claude and `.claude/x/.cursor/a.md` is Claude too.
            val home = segments.indexOfFirst { it in HOMES }
            if (home >= 0 && markdown) {
                val inside = segments.subList(home + 1, segments.size - 1)
                // The first kind folder below the home wins, so `.claude/agents/skills/a.md` is an
                // agent.
                val kind = inside.firstNotNullOfOrNull { FOLDER_KINDS[it] }
                    ?: // Only a guide in the home root is a rule.
                    return if (inside.isEmpty()) HOMES.getValue(segments[home]) to "rules" else null
                // A skill is its `SKILL.md`, files beside it are not their own guide.
                if (kind == "skill" && name != SKILL) return null
                return HOMES.getValue(segments[home]) to kind
            }

            // Copilot markdown under `.github`, picked by file name.
            if (segments.first() == ".github" && markdown) {
                return when {
                    name == "copilot-instructions.md" || name.endsWith(".instructions.md") -> "Copilot" to "rules"
                    name.endsWith(".prompt.md") -> "Copilot" to "command"
                    name.endsWith(".chatmode.md") || name.endsWith(".agent.md") -> "Copilot" to "agent"
                    else -> null
                }
            }

            if (segments.first() == ".clinerules" && markdown) return "Cline" to "rules"

            return null
        }
    }
}
