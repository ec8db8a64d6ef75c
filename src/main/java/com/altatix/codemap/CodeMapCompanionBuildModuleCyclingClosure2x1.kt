/*
 * Packages module cycle detection as a suspend function over module directories and their links.
 */
package com.altatix.codemap

import kotlinx.coroutines.CoroutineScope

internal class CodeMapCompanionBuildModuleCyclingClosure2x1(
    internal val moduleDirs: List<String>,
    internal val moduleLinks: List<MapLink>,
) : suspend (CoroutineScope) -> List<List<String>> {
    /**
     * Only links with a positive call count go to CodeMap.cycles, so links with zero calls cannot
     * close a cycle.
     */
    override suspend fun invoke(scope: CoroutineScope): List<List<String>> =
        CodeMap.cycles(moduleDirs, moduleLinks.filter { it.calls > 0 })
}
