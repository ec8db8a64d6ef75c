/*
 * Keeps knowledge entries as Markdown files in one folder per source root, next to an index, a
 * build log and a schema file. read lists the entries folder and parses each file with
 * EntryMarkdown. It caches the result per root until a file's name, modification time or size
 * changes. write and delete act on single files named by a checked id. Every write, including the
 * index, log and schema, goes through atomic.
 */
package com.altatix.codemap.knowledge

import com.altatix.codemap.insight.Keys
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * Entry files per source root, with the index and the build log kept beside
 * them. Every write goes through a temporary file and an atomic move.
 */
class EntryFiles(private val base: Path) {
    /**
     * Per-root cache pairing the file signatures last seen by read with the entries parsed from
     * them.
     */
    private val read = ConcurrentHashMap<String, Pair<List<String>, List<KnowledgeEntry>>>()

    /** The folder for one source root. */
    fun folder(root: String): Path {
        // The root's last path segment through Keys.kebab, or "root" when that comes out empty.
        val kebab = Keys.kebab(root.substringAfterLast('/')).ifEmpty { "root" }
        // Ten characters of Keys.sha over the full root are added, so two roots both ending in app
        // map to different folders unless those characters coincide.
        val s = Keys.sha(root).substring(0, 10)
        return base.resolve("$kebab-$s")
    }

    private fun entries(root: String): Path = folder(root).resolve(ENTRIES)

    /** Every entry of a root, parsed from its files in file-name order; cached until the files change. */
    fun read(root: String): List<KnowledgeEntry> {
        val dir = entries(root)
        // A root never written has no folder and reads as no entries.
        if (!Files.exists(dir)) return emptyList()
        val files = dir.listDirectoryEntries("*.md").filter { Files.isRegularFile(it) }.sortedBy { it.name }
        // An added, removed, renamed, resized or re-timestamped file changes this list and forces
        // a fresh parse.
        val signature = files.map { "${it.name}:${Files.getLastModifiedTime(it).toMillis()}:${Files.size(it)}" }
        read[root]?.let { if (it.first == signature) return it.second }
        val entries = files.mapNotNull { f ->
            runCatching { EntryMarkdown.parse(f.readText()) }.getOrNull()?.let {
                // An empty id is taken from the file name, so order-flow.md yields order-flow.
                if (it.id.isEmpty()) it.copy(id = f.name.removeSuffix(".md")) else it
            }
        }
        read[root] = signature to entries
        return entries
    }

    /** Writes one entry, named by its id. */
    fun write(root: String, entry: KnowledgeEntry) {
        // Throws IllegalArgumentException for ids such as Order_Flow. The pattern admits only
        // lower-case letters, digits and dashes, so the file name stays inside the entries folder.
        require(ID.matches(entry.id)) { "An entry id is lower-case words joined by dashes: ${entry.id}" }
        val path = entries(root).resolve("${entry.id}.md")
        atomic(path, EntryMarkdown.render(entry))
    }

    /** Removes one entry file. */
    fun delete(root: String, id: String) {
        // An id that fails the pattern is ignored silently, unlike in write.
        if (ID.matches(id)) Files.deleteIfExists(entries(root).resolve("$id.md"))
    }

    /** Writes the index of the shown entries, grouped by kind. */
    fun writeIndex(root: String, entries: List<KnowledgeEntry>) {
        val shown = entries.filterNot { it.hidden }
        val builder = StringBuilder().apply {
            appendLine("# Knowledge of ${root.substringAfterLast('/')}")
            appendLine()
            appendLine(
                "One line per entry. Each entry is a file in `entries/`; every statement in it cites " +
                    "code by `path#Lstart-Lend`.",
            )
        }
        // Sections follow EntryKind.ALL; an entry whose kind is not in that list gets no index
        // line.
        for (kind in EntryKind.ALL) {
            val ofKind =
                shown
                    .filter { it.kind == kind }
                    .sortedBy {
                        it.title.lowercase()
                    }
            if (ofKind.isEmpty()) continue
            builder.appendLine().appendLine("## ${HEADINGS.getValue(kind)}").appendLine()
            // Quotes the first statement, or leaves nothing after the dash when there is none.
            for (e in ofKind) builder.appendLine("- [${e.title}](entries/${e.id}.md) — ${e.statements.firstOrNull()?.text ?: ""}")
        }
        atomic(folder(root).resolve(INDEX), builder.toString())
    }

    /** Appends one record to the build log. */
    fun log(root: String, what: String, detail: String) {
        val log = folder(root).resolve(LOG)
        Files.createDirectories(log.parent)
        // The whole log is read and rewritten, because atomic replaces a file rather than
        // appending to it.
        val before = if (Files.exists(log)) log.readText() else "# Log\n"
        // trimEnd keeps exactly one blank line between records.
        atomic(log, "${before.trimEnd()}\n\n## [${LocalDate.now()}] $what | $detail\n")
    }

    /** Writes the schema beside the entries unless it is already there. */
    fun seedSchema(root: String) {
        val schema = folder(root).resolve(SCHEMA)
        // An existing schema, possibly edited by hand, is left as it is.
        if (!Files.exists(schema)) atomic(schema, SCHEMA_TEXT)
    }

    /** The most recent log record, without its heading marks. */
    fun lastLog(root: String): String? {
        val log = folder(root).resolve(LOG)
        if (!Files.exists(log)) return null
        // Returns the bracketed date followed by "what | detail".
        return log.readText().lines().lastOrNull { it.startsWith("## [") }?.removePrefix("## ")
    }

    private fun atomic(target: Path, text: String) {
        Files.createDirectories(target.parent)
        // The temp file sits in the target's folder, so the move stays on one file system as
        // ATOMIC_MOVE needs.
        val temp = Files.createTempFile(target.parent, ".${target.name}", ".tmp")
        try {
            Files.writeString(temp, text)
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // Does nothing after a successful move; after a failure it removes the leftover temp
            // file.
            Files.deleteIfExists(temp)
        }
    }

    companion object {
        const val ENTRIES = "entries"
        const val INDEX = "index.md"
        const val LOG = "log.md"
        const val SCHEMA = "SCHEMA.md"

        /**
         * Matches a-b1; rejects a--b, -a and a-.
         */
        val ID = Regex("[a-z0-9]+(-[a-z0-9]+)*")

        /**
         * writeIndex calls getValue here, which throws for any kind in EntryKind.ALL that has no
         * heading.
         */
        private val HEADINGS =
            mapOf(
                EntryKind.CONCEPT to "Concepts",
                EntryKind.FLOW to "Flows",
                EntryKind.RULE to "Rules",
                EntryKind.GOTCHA to "Gotchas",
            )

        private const val SCHEMA_TEXT =
            """# How this knowledge is kept

Knowledge of one codebase, kept on this machine by the app. Not in the repository.

- `entries/<id>.md`: one entry each. YAML frontmatter, a `# Title`, then one paragraph per statement.
- Every paragraph cites code with links to lines: `[Name](path/to/File.kt#L12-L40)`. A statement with no
  link is not shown for an entry the model wrote.
- `kind`: `concept` (what a word means here), `flow` (what happens when), `rule` (what must not break),
  `gotcha` (what bites newcomers).
- `origin`: `ai` (the model wrote it; a build may replace it), `person` or `edited` (never rewritten by the
  model). Edit an AI entry by hand and set `origin: edited` to keep your words.
- `anchors` carry each cited file's hash when written: when a file changes, the entry shows as stale.
- `hidden: true` keeps an entry out of view and stops a build from writing it again.
- `index.md` lists every entry; `log.md` records each build, newest last.
"""
    }
}
