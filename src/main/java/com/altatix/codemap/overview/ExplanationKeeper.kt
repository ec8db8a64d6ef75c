package com.altatix.codemap.overview

import com.altatix.ai.AiModels
import com.altatix.client.Json
import com.altatix.codemap.CodeMap
import com.altatix.codemap.knowledge.ReadEntries
import java.time.LocalDate

/** Stores one part's finished reading and, when a knowledge folder is wired, its knowledge record. */
internal class ExplanationKeeper(
    private val service: OverviewService,
    private val map: CodeMap,
    private val part: String,
    private val fingerprint: String,
    private val kept: OverviewExplainer.Explanation,
    private val models: AiModels,
) {
    /** The record keep's outcome, or null when no knowledge folder is wired. */
    suspend fun keep(): Result<Int>? {
        // The document is stored first, so the reading is kept even when no knowledge folder is
        // wired.
        service.store.putDocument(
            map.root, service.partKind(part), fingerprint,
            Json.write(kept), models.settings.model,
        )
        val files = service.knowledge ?: return null
        // A failing knowledge write comes back as a failed Result rather than throwing; the stored
        // document stays.
        return runCatching {
            ReadEntries.keep(
                files, map.root, part,
                ReadEntries.of(map, part, kept, models.settings.model, LocalDate.now().toString()),
            )
        }
    }
}
