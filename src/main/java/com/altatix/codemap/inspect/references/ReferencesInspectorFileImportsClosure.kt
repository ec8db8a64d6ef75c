/*
 * Reads the imports of a single file from source already in hand; the coroutine scope it is given
 * goes unused.
 */
package com.altatix.codemap.inspect.references

import com.altatix.codemap.MapFile
import kotlinx.coroutines.CoroutineScope

/** The imports of one file's [source]. */
internal class ReferencesInspectorFileImportsClosure(
    private val f: MapFile,
    private val source: String,
) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> = Imports.of(f.language, source)
}
