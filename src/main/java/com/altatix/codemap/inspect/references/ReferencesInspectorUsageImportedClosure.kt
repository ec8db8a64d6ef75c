package com.altatix.codemap.inspect.references

import com.altatix.codemap.MapFile
import com.altatix.sourceparser.ParseLimit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** The imports of each scanned file, read in parallel, in the order of [scanned]. */
internal class ReferencesInspectorUsageImportedClosure(
    private val scanned: List<MapFile>,
    private val inspector: ReferencesInspector,
) : suspend (CoroutineScope) -> List<List<String>> {
    override suspend fun invoke(scope: CoroutineScope): List<List<String>> =
        scanned.map { f -> scope.async(ParseLimit.dispatcher) { Imports.of(f.language, inspector.text(f.path)) } }.awaitAll()
}
