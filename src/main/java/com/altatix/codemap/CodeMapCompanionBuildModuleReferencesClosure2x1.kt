/*
 * Captures type links, paths and a module lookup so module-level reference links can be built
 * later inside a coroutine.
 */
package com.altatix.codemap

import com.altatix.client.response.TypeLink
import kotlinx.coroutines.CoroutineScope

internal class CodeMapCompanionBuildModuleReferencesClosure2x1(
    internal val typed: List<TypeLink>,
    internal val paths: Set<String>,
    internal val moduleOf: Map<String, String>,
) : suspend (CoroutineScope) -> List<MapLink> {
    /**
     * Keys are remapped through moduleOf, and a key with no entry becomes null.
     */
    override suspend fun invoke(scope: CoroutineScope): List<MapLink> =
        CodeMap.referenceLinks(typed, paths) { moduleOf[it] }
}
