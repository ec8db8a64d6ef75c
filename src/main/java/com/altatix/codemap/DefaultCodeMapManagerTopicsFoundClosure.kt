/*
 * Suspend function object returning the topics a BuiltInspector, built over the map and the
 * manager's workspace, finds for at and folder.
 */
package com.altatix.codemap

import com.altatix.codemap.inspect.built.BuiltInspector
import com.altatix.codemap.inspect.built.ScopeTopic
import kotlinx.coroutines.CoroutineScope

internal class DefaultCodeMapManagerTopicsFoundClosure(
    private val map: CodeMap,
    private val manager: DefaultCodeMapManager,
    private val at: String,
    private val folder: Boolean,
) : suspend (CoroutineScope) -> List<ScopeTopic> {
    /**
     * Ignores scope; summary lookups pass map.root and false to manager.store.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ScopeTopic> =
        BuiltInspector(map, manager.workspace) { manager.store.summary(map.root, it, false) }.topics(at, folder)
}
