package com.altatix.codemap

import com.altatix.client.response.IndexStatusResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

/** Rebuilds the key and map whenever the index status reports ready with a snapshot and a root. */
internal class FollowCollector(
    private val scope: CoroutineScope,
    private val builds: MapBuilds,
) : FlowCollector<IndexStatusResponse> {
    override suspend fun emit(value: IndexStatusResponse) {
        if (value.state == "ready" && value.snapshot != null && value.root.isNotEmpty()) {
            // Build failures are swallowed so collection continues; a cancellation is rethrown
            // only when this collector's own coroutine is cancelled.
            scope.runCatching {
                val key = builds.key()
                // Awaited here, so the next status is handled only after this build ends.
                builds.build(key).await()
            }.onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
        }
    }
}
