/*
 * Stores four kinds of per-workspace data in SQLite through Exposed: path-keyed insights, one
 * document per kind, file and folder summaries, and health rulings keyed by card. Each write
 * method that stores a row (put, putDocument, putSummary, putRuling) first deletes the rows it
 * replaces and then inserts, inside one db.write block, so a key never holds an old and a new row
 * at once. Only insights are cached in memory, and put and prune remove the workspace's cache
 * entry after writing so the next insights call reloads from the table.
 */
package com.altatix.codemap

import com.altatix.client.Json
import com.altatix.codemap.health.HealthRulingsTable
import com.altatix.codemap.health.StoredRuling
import com.altatix.sqlite.SqliteDatabase
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Reads and writes structural summaries and codemaps against a project [SqliteDatabase].
 *
 * Insights are cached in memory (loaded once per workspace) and written in batches;
 * the codemap is one document rewritten in a single transaction.
 */
class CodeMapStore(private val db: SqliteDatabase) {

    // path → insight, per workspace.
    private val cache = ConcurrentHashMap<String, Map<String, StoredInsight>>()

    /**
     * Loads every insight row for the workspace on the first call and keeps the resulting map
     * until put or prune removes the entry. Callers get that cached snapshot, not a fresh query.
     */
    fun insights(workspace: String): Map<String, StoredInsight> = cache.computeIfAbsent(workspace) {
        db.read {
            InsightsTable.selectAll()
                .where { InsightsTable.workspace eq workspace }
                .associate { row ->
                    row[InsightsTable.path] to StoredInsight(
                        path          = row[InsightsTable.path],
                        hash          = row[InsightsTable.hash],
                        summary       = row[InsightsTable.summary],
                        tags          = runCatching {
                            // Tags are stored as a JSON array string. If a value fails to parse,
                            // that row gets an empty tag list and the rest of the load still
                            // succeeds.
                            Json.mapper.readValue(row[InsightsTable.tags], Array<String>::class.java).toList()
                        }.getOrDefault(emptyList()),
                        complexity    = row[InsightsTable.complexity],
                        note          = row[InsightsTable.note],
                        model         = row[InsightsTable.model],
                        promptVersion = row[InsightsTable.promptVersion],
                    )
                }
        }
    }

    /** Upsert a batch of insights in one transaction; the memory cache is invalidated afterwards. */
    fun put(workspace: String, insights: List<StoredInsight>) {
        // An empty batch opens no transaction and keeps the cache as it is.
        if (insights.isEmpty()) return
        db.write {
            val paths = insights.map { it.path }
            // Deleting the batch's paths before inserting makes this an upsert: a path already
            // stored is replaced, and any other path in the workspace is left alone.
            InsightsTable.deleteWhere {
                (InsightsTable.workspace eq workspace) and (InsightsTable.path inList paths)
            }
            // One timestamp is taken for the whole batch, so every row written by this call gets
            // the same updatedAt.
            val now = System.currentTimeMillis()
            for (i in insights) {
                InsightsTable.insert {
                    it[InsightsTable.workspace]     = workspace
                    it[path]                        = i.path
                    it[hash]                        = i.hash
                    it[summary]                     = i.summary
                    it[tags]                        = Json.write(i.tags)
                    it[complexity]                  = i.complexity
                    it[note]                        = i.note
                    it[model]                       = i.model
                    it[promptVersion]               = i.promptVersion
                    it[updatedAt]                   = now
                }
            }
        }
        // The cache is cleared only after the write block returns, so the next insights call reads
        // the committed rows.
        cache.remove(workspace)
    }

    /** Drop insights for files that no longer exist. */
    fun prune(workspace: String, keep: Set<String>) {
        // This goes through insights(), so it may load and cache the workspace first. For example,
        // stored paths {a, b, c} with keep {a, c} gives gone = {b}.
        val gone = insights(workspace).keys - keep
        if (gone.isEmpty()) return
        db.write {
            // Paths are deleted in IN lists of at most 500, all within one write. For example,
            // 1200 gone paths run three deletes of 500, 500 and 200.
            gone.chunked(500).forEach { batch ->
                InsightsTable.deleteWhere {
                    (InsightsTable.workspace eq workspace) and (InsightsTable.path inList batch)
                }
            }
        }
        cache.remove(workspace)
    }

    /**
     * Returns the first row matching workspace and kind, or null when none is stored. The returned
     * kind comes from the argument, not from the row.
     */
    fun document(workspace: String, kind: String): StoredDocument? = db.read {
        DocumentsTable.selectAll()
            .where { (DocumentsTable.workspace eq workspace) and (DocumentsTable.kind eq kind) }
            .firstOrNull()
            ?.let {
                StoredDocument(
                    kind        = kind,
                    fingerprint = it[DocumentsTable.fingerprint],
                    body        = it[DocumentsTable.body],
                    model       = it[DocumentsTable.model],
                    updatedAt   = it[DocumentsTable.updatedAt],
                )
            }
    }

    /**
     * The delete and the insert share one write, which keeps at most one row per workspace and
     * kind. The call returns Exposed's InsertStatement for the new row.
     */
    fun putDocument(workspace: String, kind: String, fingerprint: String, body: String, model: String): InsertStatement<Number> =
        db.write {
            DocumentsTable.deleteWhere {
                (DocumentsTable.workspace eq workspace) and (DocumentsTable.kind eq kind)
            }
            DocumentsTable.insert {
                it[DocumentsTable.workspace] = workspace
                it[DocumentsTable.kind]      = kind
                it[DocumentsTable.fingerprint] = fingerprint
                it[DocumentsTable.body]      = body
                it[DocumentsTable.model]     = model
                it[DocumentsTable.updatedAt] = System.currentTimeMillis()
            }
        }

    /**
     * The folder flag is part of the key, so a file and a folder with the same path are stored and
     * read separately.
     */
    fun summary(workspace: String, path: String, folder: Boolean): StoredSummary? = db.read {
        SummariesTable.selectAll()
            .where {
                (SummariesTable.workspace eq workspace) and
                    (SummariesTable.path eq path) and (SummariesTable.folder eq folder)
            }
            .firstOrNull()
            ?.let { summaryOf(it) }
    }

    /** path → "what" for every file summary that has one. */
    fun fileSummaries(workspace: String): Map<String, String> = db.read {
        // Only file rows whose decoded what list is non-empty are kept. Their statement texts are
        // joined with single spaces, so "Parses X." and "Caches Y." become "Parses X. Caches Y.".
        SummariesTable.selectAll()
            .where { (SummariesTable.workspace eq workspace) and (SummariesTable.folder eq false) }
            .map { summaryOf(it) }
            .filter { it.what.isNotEmpty() }
            .associate { it.path to it.what.joinToString(" ") { s -> s.text } }
    }

    /** Replace the stored summary for a file or folder. */
    fun putSummary(workspace: String, summary: StoredSummary): InsertStatement<Number> =
        db.write {
            // Replaces only the row with the same workspace, path and folder flag.
            SummariesTable.deleteWhere {
                (SummariesTable.workspace eq workspace) and
                    (SummariesTable.path eq summary.path) and (SummariesTable.folder eq summary.folder)
            }
            SummariesTable.insert {
                it[SummariesTable.workspace] = workspace
                it[path]                     = summary.path
                it[folder]                   = summary.folder
                it[hash]                     = summary.hash
                // The what, how and aware statements and the findings go into one JSON body. Path,
                // folder, hash and model stay as separate columns.
                it[body]                     = Json.write(SummaryBody(summary.what, summary.how, summary.aware, summary.findings))
                it[model]                    = summary.model
                it[updatedAt]                = System.currentTimeMillis()
            }
        }

    private fun summaryOf(row: ResultRow): StoredSummary {
        // If the body cannot be parsed, it falls back to an empty SummaryBody, so the row still
        // yields a summary with the column fields filled and all four lists empty.
        val body = runCatching { Json.mapper.readValue(row[SummariesTable.body], SummaryBody::class.java) }
            .getOrDefault(SummaryBody())
        return StoredSummary(
            path = row[SummariesTable.path], folder = row[SummariesTable.folder],
            hash = row[SummariesTable.hash], what = body.what, how = body.how,
            aware = body.aware, model = row[SummariesTable.model], findings = body.findings,
        )
    }

    /** One stored payload: a file or folder summary's statements + findings, kept as a JSON blob. */
    private data class SummaryBody(
        val what: List<SummaryStatement> = emptyList(),
        val how: List<SummaryStatement> = emptyList(),
        val aware: List<SummaryStatement> = emptyList(),
        val findings: List<StoredFinding> = emptyList(),
    )

    /**
     * Returns the number of rows deleted, which is 0 when no document of that kind is stored.
     */
    fun deleteDocument(workspace: String, kind: String): Int = db.write {
        DocumentsTable.deleteWhere {
            (DocumentsTable.workspace eq workspace) and (DocumentsTable.kind eq kind)
        }
    }

    // ---- health rulings -----------------------------------------------------------

    /** All rulings for a workspace, keyed by card id. */
    fun rulings(workspace: String): Map<String, StoredRuling> = db.read {
        // Rows are keyed by card. If two rows share a card, associate keeps the one read last.
        HealthRulingsTable.selectAll()
            .where { HealthRulingsTable.workspace eq workspace }
            .associate { row ->
                row[HealthRulingsTable.card] to StoredRuling(
                    card     = row[HealthRulingsTable.card],
                    verdict  = row[HealthRulingsTable.verdict],
                    note     = row[HealthRulingsTable.note],
                    file     = row[HealthRulingsTable.file],
                    line     = row[HealthRulingsTable.line],
                    evidence = row[HealthRulingsTable.evidence],
                    by       = row[HealthRulingsTable.decidedBy],
                    at       = row[HealthRulingsTable.decidedAt],
                )
            }
    }

    /** Upsert one ruling (a card has at most one verdict). */
    fun putRuling(workspace: String, ruling: StoredRuling): InsertStatement<Number> =
        db.write {
            // Deleting by card before inserting keeps one ruling per card in the workspace. Unlike
            // the other writes, decidedAt takes the ruling's own timestamp instead of the current
            // time.
            HealthRulingsTable.deleteWhere {
                (HealthRulingsTable.workspace eq workspace) and (HealthRulingsTable.card eq ruling.card)
            }
            HealthRulingsTable.insert {
                it[HealthRulingsTable.workspace] = workspace
                it[card]       = ruling.card
                it[verdict]    = ruling.verdict
                it[note]       = ruling.note
                it[file]       = ruling.file
                it[line]       = ruling.line
                it[evidence]   = ruling.evidence
                it[decidedBy]  = ruling.by
                it[decidedAt]  = ruling.at
            }
        }

    /** Clear a ruling. */
    fun deleteRuling(workspace: String, card: String): Int = db.write {
        // Returns the number of rows removed, which is 0 if the card had no ruling.
        HealthRulingsTable.deleteWhere {
            (HealthRulingsTable.workspace eq workspace) and (HealthRulingsTable.card eq card)
        }
    }
}
