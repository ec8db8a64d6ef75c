package com.altatix.codemap.knowledge

import com.altatix.codemap.CodeMap
import com.altatix.codemap.SummaryStatement

/**
 * An entry pins itself to the exact lines it read, and to each file's fingerprint at the
 * time. The entry is stale when a file it read is gone or its fingerprint changed.
 */
object Staleness {
    /**
     * Shared evidence yields one anchor; the hash is null if the map lacks the file.
     */
    fun anchors(map: CodeMap, statements: List<SummaryStatement>): List<Anchor> =
        statements.flatMap { it.evidence }.distinct().map {
            Anchor(it.file, it.startLine, it.endLine, it.name, map.files[it.file]?.hash)
        }

    fun stale(map: CodeMap, entry: KnowledgeEntry): Boolean =
        entry.anchors.any { a ->
            val f = map.files[a.path]
            // A null hash never marks a change; only a gone file or differing hashes do.
            f == null || (a.hash != null && f.hash != null && a.hash != f.hash)
        }

    /** Label for an entry whose anchored files changed. */
    const val CHANGED = "changed"
}
