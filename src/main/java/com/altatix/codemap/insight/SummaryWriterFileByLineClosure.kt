package com.altatix.codemap.insight

import com.altatix.codemap.MapFile
import kotlinx.coroutines.CoroutineScope

/** Identifiers of [text] by line, read in [f]'s language. */
internal class SummaryWriterFileByLineClosure(
    private val f: MapFile,
    private val text: String,
) : suspend (CoroutineScope) -> Map<Int, Set<String>>? {
    /**
     * Returns what SourceIdentifiers.byLine gives for f's language, null included.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<Int, Set<String>>? =
        SourceIdentifiers.byLine(f.language, text)
}
