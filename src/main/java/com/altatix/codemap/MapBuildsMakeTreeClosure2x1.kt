package com.altatix.codemap

import kotlinx.coroutines.CoroutineScope

/** Fetches the file paths of the workspace tree. */
internal class MapBuildsMakeTreeClosure2x1(
    private val builds: MapBuilds,
) : suspend (CoroutineScope) -> List<String> {
    /**
     * Only the file paths of the tree response are kept.
     */
    override suspend fun invoke(scope: CoroutineScope): List<String> = builds.workspace.tree().files
}
