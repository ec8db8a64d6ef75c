/*
 * Builds a map response from the same snapshot choice that inspection uses: the shown build when
 * stale is set, otherwise the current map with rebuilding false. It returns either module groups
 * or a capped file listing under a scope.
 */
package com.altatix.codemap

import com.altatix.client.response.CodeMapResponse
import kotlinx.coroutines.CoroutineScope

/** Returns one view larger than a file: module groups or files under a scope. */
internal class DefaultCodeMapManagerMapClosure2(
    private val stale: Boolean,
    private val manager: DefaultCodeMapManager,
    private val level: String,
    private val scope: String,
    private val limit: Int,
) : suspend (CoroutineScope) -> CodeMapResponse {
    override suspend fun invoke(coroutineScope: CoroutineScope): CodeMapResponse {
        val shown = if (stale) manager.builds.shown() else MapBuilds.Shown(manager.current(), false)
        val map = shown.map
        val insights = manager.store.insights(map.root)
        val response =
            if (level == "module") {
                manager.modules(map, insights)
            } else {
                // Any level other than exactly "module" lists files. The limit is clamped to
                // 1..1000, so 0 becomes 1 and 5000 becomes 1000. Scope and limit are ignored for
                // modules.
                manager.files(map, scope.trim('/'), limit.coerceIn(1, 1000), insights)
            }
        return response.copy(rebuilding = shown.rebuilding)
    }
}
