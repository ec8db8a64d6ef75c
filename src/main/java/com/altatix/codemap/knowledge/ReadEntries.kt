package com.altatix.codemap.knowledge

import com.altatix.codemap.CodeMap
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.overview.OverviewExplainer

/**
 * Keeps what the reader grasped of the code as knowledge entries - the same
 * shape as the builder's files, written to the same folder, with
 * `origin: read`.
 *
 * A reading:
 *   * never replaces an entry of another origin, at most adds its words to a built one;
 *   * holds nothing about a part of the code it can no longer re-read;
 *   * is told what it replaced, so mistakes of reading stay visible.
 */
object ReadEntries {
    /** Longest title kept whole. */
    private const val TITLE = 72

    /** Shortest clause accepted as a title. */
    private const val MIN_CLAUSE = 16

    fun of(
        map: CodeMap,
        part: String,
        said: OverviewExplainer.Explanation,
        model: String?,
        now: String,
    ): List<KnowledgeEntry> {
        val terms =
            said.domain.map { term ->
                entry(map, model, now, part, "concept", term.term, term.meaning, aliases = listOf(term.term))
            }
        val flows = said.workflows.map { entry(map, model, now, part, "flow", titleOf(it.text), it) }
        val rules = said.rules.map { entry(map, model, now, part, "rule", titleOf(it.text), it) }
        // The id is the kind, a dash, then the kebab title, so this drops entries whose title
        // kebabs to nothing. Where two entries share an id, the first one is kept.
        return (terms + flows + rules)
            .filter { it.id.substringAfter('-').isNotEmpty() }
            .distinctBy { it.id }
    }

    fun keep(
        files: EntryFiles,
        root: String,
        part: String,
        fresh: List<KnowledgeEntry>,
    ): Int {
        val existing = files.read(root).associateBy { it.id }
        val toWrite =
            fresh.mapNotNull { draft ->
                val had = existing[draft.id]
                when {
                    had == null -> draft
                    // A visible built entry keeps its own statements first and gains the reading's
                    // words. A hidden one, or one of any origin other than read, is left
                    // untouched.
                    had.origin == "ai" && !had.hidden -> merged(had, draft)
                    had.origin != "read" || had.hidden -> null // built once, stays built
                    else -> draft
                }
            }
        // An entry read again is not gone, even when it stays unwritten because it is hidden.
        val reread = fresh.map { it.id }.toSet()
        // Only read entries from this same part can go, and only when this reading no longer
        // yields their id.
        val gone = existing.values.filter { it.origin == "read" && it.source == part && it.id !in reread }
        // When nothing changes, no file, index or log line is written.
        if (toWrite.isEmpty() && gone.isEmpty()) return 0

        gone.forEach { files.delete(root, it.id) }
        // The old statements are taken from the entries as read before any write. For a merged
        // entry, built statements are never lost, so only reworded reading shows up.
        toWrite.forEach { draft ->
            val was = existing[draft.id]?.statements.orEmpty().map { it.text }
            val lost = was.minus(draft.statements.map { it.text }.toSet())
            if (lost.isNotEmpty()) files.log(root, "reworded", draft.id + " \u00b7 was: " + lost.joinToString(" / "))
        }
        gone.forEach { files.log(root, "gone", it.id + " \u00b7 was: " + it.statements.joinToString(" / ") { s -> s.text }) }

        toWrite.forEach { files.write(root, it) }
        files.seedSchema(root)
        // The index is rebuilt from the files as they now stand, so it reflects both the deletions
        // and the writes.
        files.writeIndex(root, files.read(root))
        // Kinds with no writes are skipped, and each count gets a bare "s", e.g. "2 concepts, 1
        // rules".
        val counts = EntryKind.ALL.mapNotNull { kind -> toWrite.count { it.kind == kind }.takeIf { it > 0 }?.let { "$it ${kind}s" } }
        files.log(
            root,
            "read",
            "${counts.joinToString(", ").ifEmpty { "nothing" }} from the $part" +
                if (gone.isEmpty()) "" else " \u00b7 ${gone.size} gone",
        )
        return toWrite.size
    }

    /** The built entry with the reading's statements and anchors added, built ones first. */
    fun merged(
        built: KnowledgeEntry,
        read: KnowledgeEntry,
    ): KnowledgeEntry = built.copy(
        statements = (built.statements + read.statements).distinctBy { it.text },
        anchors = (built.anchors + read.anchors).distinct(),
    )

    private fun entry(
        map: CodeMap,
        model: String?,
        now: String,
        part: String,
        kind: String,
        title: String,
        statement: SummaryStatement,
        aliases: List<String> = emptyList(),
    ): KnowledgeEntry {
        val id = "$kind-${Keys.kebab(title)}"
        return KnowledgeEntry(
            id = id,
            kind = kind,
            title = title,
            origin = "read",
            aliases = aliases,
            // only anchors that point at files the map still knows
            anchors = Staleness.anchors(map, listOf(statement)).filter { anchor ->
                map.files[anchor.path] != null
            },
            statements = listOf(statement),
            model = model,
            updated = now,
            source = part,
        )
    }

    /**
     * A short title for a sentence: the whole sentence when it fits, else its
     * first clause of fitting length, else its words up to the limit.
     */
    fun titleOf(text: String): String {
        val line = text.trim().trimEnd('.')
        if (line.length <= TITLE) return line

        // The earliest clause mark that leaves a title of fitting length.
        val clause = listOf(": ", "; ", ", ", " — ").mapNotNull { line.indexOf(it).takeIf { n -> n in MIN_CLAUSE..TITLE } }.minOrNull()
        if (clause != null) return line.substring(0, clause)

        // Otherwise a word, never a letter.
        val cut = line.lastIndexOf(' ', TITLE)
        // The search runs backwards from index 72. If there is no space after the first character,
        // the title is cut at exactly 72 characters.
        return line.substring(0, if (cut > 0) cut else TITLE)
    }
}
