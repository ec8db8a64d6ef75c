package com.altatix.codemap.overview.fact

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * The dot-folders the AI coding tools keep at the top of a program (Claude Code,
 * Cursor, Codex, and the rest), where they hold the instructions an agent reads.
 *
 * This reads each tool's own folder and no other, never the program's other folders.
 */
object AgentHomes {

    /** The folders the tools keep their files in, each at the top of the program. */
    val HOMES: Set<String> = setOf(
        ".claude",
        ".codex",
        ".agents",
        ".agent",
        ".cursor",
        ".gemini",
        ".grok",
        ".windsurf",
        ".junie",
        ".clinerules",
    )

    /** The file extensions read as instructions. */
    private val MARKDOWN: Set<String> = setOf("md", "mdc", "mdx")

    /**
     * Folders a tool writes into its own home that hold no instructions. A file
     * whose path passes through one of them is skipped.
     */
    private val UNREAD: Set<String> = setOf(
        "worktrees", "node_modules",
        "projects", "todos", "shell-snapshots", "statsig",
    )

    /** How deep each home is walked. */
    private const val DEPTH = 6

    /** The most files taken from one home. */
    private const val MAX_FILES = 2000

    /** The largest file that is read as instructions, in bytes. */
    private const val MAX_BYTES = 2_000_000L

    /** Whether [path] is inside one of those folders (`.codex/AGENTS.override.md`, not `.codex` itself). */
    fun owns(path: String): Boolean =
        path.substringBefore('/') in HOMES && '/' in path

    /**
     * The instruction files under each home, relative to [root] with `/` between
     * the parts, sorted. A home that cannot be walked is skipped.
     */
    fun find(root: Path?): List<String> {
        // A missing root gives an empty list instead of an error, so callers can pass a folder
        // that may not exist.
        if (root == null) return emptyList()
        val found = mutableListOf<String>()

        for (home in HOMES.sorted()) {
            val dir = root.resolve(home)
            if (!Files.isDirectory(dir)) continue
            // A home that fails part way through its walk is skipped from then on, but the files
            // it yielded before the failure stay in the result.
            runCatching {
                Files.walk(dir, DEPTH).use { walk ->
                    walk
                        .filter {
                            // A name with no dot has an empty extension and is never taken. The
                            // extension is lowercased, so "README.MD" counts as Markdown.
                            Files.isRegularFile(it) &&
                                it.name.substringAfterLast('.', "")
                                    .lowercase() in MARKDOWN &&
                                // Skip anything inside a folder that holds no instructions.
                                root.relativize(it).none { part -> part.name in UNREAD }
                        }
                        .limit(MAX_FILES.toLong())
                        .forEach {
                            // Parts are joined with '/' whatever the platform separator is, so
                            // these paths match what owns() and read() expect.
                            found += root.relativize(it).joinToString("/") { part -> part.name }
                        }
                }
            }
        }
        // One sort across all homes. MAX_FILES caps each home separately, so the total can reach
        // ten times that.
        return found.sorted()
    }

    /**
     * Reads one of those files whole. Only a tool's own files are opened, and the
     * file's real path has to stay inside [root], so a symlink cannot lead elsewhere.
     */
    fun read(root: Path, path: String): String {
        val file = root.resolve(path).normalize()
        // The checks run in this order and stop at the first that fails. toRealPath() throws when
        // the file is missing, so it only runs once the file is known to exist.
        require(
            owns(path) &&
                file.startsWith(root) &&
                Files.isRegularFile(file) &&
                file.toRealPath().startsWith(root.toRealPath()),
        ) { "Not a tool's file: $path" }
        // The size is checked before anything is read, so a file over 2,000,000 bytes is refused
        // without being loaded.
        require(Files.size(file) <= MAX_BYTES) { "$path is too large to be instructions." }
        return Files.readString(file)
    }
}
