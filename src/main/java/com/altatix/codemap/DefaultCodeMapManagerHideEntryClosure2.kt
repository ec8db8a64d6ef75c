package com.altatix.codemap

import com.altatix.client.response.KnowledgeEntryResponse
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.knowledge.EntryFiles
import com.altatix.codemap.knowledge.KnowledgeEntry
import kotlinx.coroutines.CoroutineScope

/**
 * Hides the entry with [id]: a stored entry is rewritten as hidden; when none is stored, a new hidden
 * entry is written from [response]. Then the index is rewritten and the hide is logged.
 */
internal class DefaultCodeMapManagerHideEntryClosure2(
    private val shown: StartHereResponse,
    private val entryFiles: EntryFiles,
    private val id: String,
    private val response: KnowledgeEntryResponse,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val root = shown.root
        // Only the first stored entry with this id is used.
        val stored = entryFiles.read(root).firstOrNull { it.id == id }
        // The copy keeps every stored field; response fields are used only when nothing is stored.
        val entry = stored?.copy(hidden = true) ?: KnowledgeEntry(
            id = id,
            kind = response.kind,
            title = response.title,
            origin = response.origin,
            hidden = true,
        )
        entryFiles.write(root, entry)
        // Read again after the write, so the index reflects the rewritten entry rather than the
        // earlier list.
        entryFiles.writeIndex(root, entryFiles.read(root))
        // Logs the response title, even when the hidden stored entry has a different title.
        entryFiles.log(root, "hide", response.title)
    }
}
