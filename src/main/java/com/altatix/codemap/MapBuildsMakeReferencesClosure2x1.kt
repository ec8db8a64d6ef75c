/*
 * Wraps the workspace's type-link graph as a suspend function of a coroutine scope; unlike the
 * flow loader, failures from typeLinks() reach the caller.
 */
package com.altatix.codemap

import com.altatix.client.response.TypeLink
import kotlinx.coroutines.CoroutineScope

/** Fetches the type-link graph of the workspace. */
internal class MapBuildsMakeReferencesClosure2x1(
    private val builds: MapBuilds,
) : suspend (CoroutineScope) -> List<TypeLink> {
    override suspend fun invoke(scope: CoroutineScope): List<TypeLink> = builds.workspace.typeLinks()
}
