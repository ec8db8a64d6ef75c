/*
 * Wraps the clustering step as a suspend function value that carries its own inputs.
 */
package com.altatix.codemap

import kotlinx.coroutines.CoroutineScope

internal class CodeMapCompanionBuildClusteringClosure2x1(
    internal val base: Map<String, MapFile>,
    internal val callLinks: List<MapLink>,
) : suspend (CoroutineScope) -> List<List<String>> {
    /**
     * Ignores the scope and delegates straight to CodeMap.clusters with the captured files and
     * call links.
     */
    override suspend fun invoke(scope: CoroutineScope): List<List<String>> =
        CodeMap.clusters(base, callLinks)
}
