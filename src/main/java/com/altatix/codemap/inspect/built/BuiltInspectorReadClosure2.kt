/*
 * Suspend function object that turns one source file's text into its import list. It pairs that
 * list with the identifier sets keyed by Int that SourceIdentifiers.byLine reports. Both parts are
 * parsed using the file's language.
 */
package com.altatix.codemap.inspect.built

import com.altatix.codemap.MapFile
import com.altatix.codemap.insight.SourceIdentifiers
import com.altatix.codemap.inspect.references.Imports

import kotlinx.coroutines.CoroutineScope

internal class BuiltInspectorReadClosure2(
    private val f: MapFile,
    private val text: String,
) : suspend (CoroutineScope) -> Pair<List<String>, Map<Int, Set<String>>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<String>, Map<Int, Set<String>>> {
        val imports = Imports.of(f.language, text)
        // A null result from byLine becomes an empty map, so callers never receive null here.
        val lines = SourceIdentifiers.byLine(f.language, text) ?: emptyMap()
        return imports to lines
    }
}
