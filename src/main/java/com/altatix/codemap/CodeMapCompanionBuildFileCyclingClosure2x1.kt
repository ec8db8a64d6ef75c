/*
 * Packages file cycle detection as a suspend function over captured paths and call links.
 */
package com.altatix.codemap

import kotlinx.coroutines.CoroutineScope

internal class CodeMapCompanionBuildFileCyclingClosure2x1(
    internal val paths: Set<String>,
    internal val callLinks: List<MapLink>,
) : suspend (CoroutineScope) -> List<List<String>> {
    /**
     * The scope is unused; the result comes entirely from CodeMap.cycles.
     */
    override suspend fun invoke(scope: CoroutineScope): List<List<String>> =
        CodeMap.cycles(paths, callLinks)
}
