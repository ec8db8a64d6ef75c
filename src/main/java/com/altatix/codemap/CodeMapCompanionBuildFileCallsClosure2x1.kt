/*
 * Captures call edges, function nodes and paths so file-level call links can be built later as a
 * suspend task.
 */
package com.altatix.codemap

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import kotlinx.coroutines.CoroutineScope

internal class CodeMapCompanionBuildFileCallsClosure2x1(
    internal val calls: List<FlowEdge>,
    internal val functions: Map<String, FlowNode>,
    internal val paths: Set<String>,
) : suspend (CoroutineScope) -> List<MapLink> {
    /**
     * The identity mapper keeps each key unchanged, whereas the module variant maps keys through
     * moduleOf.
     */
    override suspend fun invoke(scope: CoroutineScope): List<MapLink> =
        CodeMap.links(calls, functions, paths) { it }
}
