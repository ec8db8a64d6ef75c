/*
 * Captures type links and paths so file-level reference links can be computed later inside a
 * coroutine.
 */
package com.altatix.codemap

import com.altatix.client.response.TypeLink
import kotlinx.coroutines.CoroutineScope

internal class CodeMapCompanionBuildFileReferencesClosure2x1(
    internal val typed: List<TypeLink>,
    internal val paths: Set<String>,
) : suspend (CoroutineScope) -> List<MapLink> {
    /**
     * Passing the identity mapper leaves each key as is, with no module lookup.
     */
    override suspend fun invoke(scope: CoroutineScope): List<MapLink> =
        CodeMap.referenceLinks(typed, paths) { it }
}
