package com.altatix.codemap

import com.altatix.client.Json
import kotlinx.coroutines.CoroutineScope

/** Reads the named layers from the stored "layers" document; empty when missing or unreadable. */
internal class MapBuildsMakeNamedClosure2x1(
    private val builds: MapBuilds,
    private val key: MapBuilds.Key,
) : suspend (CoroutineScope) -> List<NamedLayer> {
    override suspend fun invoke(scope: CoroutineScope): List<NamedLayer> {
        // The document is looked up under the key's root.
        val doc = builds.store.document(key.root, "layers")
        // A parse error gives null, so a missing and an unreadable document both end as an empty
        // list.
        return doc?.let { scope.runCatching { Json.mapper.readValue(it.body, Array<NamedLayer>::class.java).toList() }.getOrNull() }.orEmpty()
    }
}
