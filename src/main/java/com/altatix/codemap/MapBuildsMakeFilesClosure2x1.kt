/*
 * Wraps the workspace's indexed-file listing as a suspend function of a coroutine scope; any
 * failure from files() reaches the caller unchanged.
 */
package com.altatix.codemap

import com.altatix.client.response.IndexedFileResponse
import kotlinx.coroutines.CoroutineScope

/** Fetches the indexed files of the workspace. */
internal class MapBuildsMakeFilesClosure2x1(
    private val builds: MapBuilds,
) : suspend (CoroutineScope) -> List<IndexedFileResponse> {
    override suspend fun invoke(scope: CoroutineScope): List<IndexedFileResponse> = builds.workspace.files()
}
