package com.altatix.codemap

import com.altatix.client.response.FlowEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the flow entries; any failure other than cancellation yields an empty list.
 */
internal class MapBuildsMakeFlowsClosure2x1(
    private val builds: MapBuilds,
) : suspend (CoroutineScope) -> List<FlowEntry> {
    override suspend fun invoke(scope: CoroutineScope): List<FlowEntry> =
        try {
            builds.entries()
        } catch (e: CancellationException) {
            // Caught first so cancellation still stops the build rather than becoming an empty
            // list.
            throw e
        } catch (_: Exception) {
            emptyList()
        }
}
