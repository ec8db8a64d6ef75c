/*
 * Reads each file in parallel on ParseLimit.dispatcher and extracts its imports with Imports.of.
 * awaitAll suspends until every task is done and returns one import list per file, in the same
 * order as read.
 */
package com.altatix.codemap.inspect.built

import com.altatix.codemap.MapFile
import com.altatix.codemap.inspect.references.Imports
import com.altatix.sourceparser.ParseLimit

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class BuiltInspectorRollUpImportedClosure(
    private val read: List<MapFile>,
    private val inspector: BuiltInspector,
) : suspend (CoroutineScope) -> List<List<String>> {
    override suspend fun invoke(scope: CoroutineScope): List<List<String>> =
        read
            .map { f ->
                scope.async(ParseLimit.dispatcher) {
                    // A file that cannot be read counts as having no imports.
                    val text = try {
                        // The workspace bytes are decoded as UTF-8 before parsing.
                        inspector.workspace.file(f.path).toString(Charsets.UTF_8)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops, instead of the general
                        // catch below treating it as an unreadable file.
                        throw e
                    } catch (e: Exception) {
                        ""
                    }
                    Imports.of(f.language, text)
                }
            }.awaitAll()
}
