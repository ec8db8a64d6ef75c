/*
 * Declares the suspend API a code-map service exposes: building and reading the map, single files
 * and paths between them, tours, search, domains, change impact, per-file inspection and
 * summaries, a start-here guide, an overview and health rulings. Long jobs such as explaining,
 * summarizing and building knowledge each pair a start call with a plain, non-suspending stop
 * call. Progress reaches observers through StateFlows: every implementation must supply
 * explainChanges, while overviewChanges and healthChanges default to one shared flow held at 0L.
 * An implementation that doesn't override those two never signals a change, so observers only ever
 * see that initial value.
 */
package com.altatix.codemap

import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.CodeMapResponse
import com.altatix.client.response.DomainMapResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.FileInsightResponse
import com.altatix.client.response.HealthResponse
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InspectFocusResponse
import com.altatix.client.response.InspectResponse
import com.altatix.client.response.MapFileResponse
import com.altatix.client.response.MapPathResponse
import com.altatix.client.response.MapSearchHit
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.health.HealthValidated
import com.altatix.codemap.inspect.built.ScopeTopic

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

public interface CodeMapManager  {

    public suspend fun current(): CodeMap?

    public suspend fun map(level: String, scope: String = "", limit: Int = 300, stale: Boolean = false): CodeMapResponse

    public suspend fun file(path: String): MapFileResponse?

    public suspend fun path(from: String, to: String): MapPathResponse?

    public suspend fun tour(): MapTourResponse

    public suspend fun explainStatus(): ExplainStatusResponse

    public val explainChanges: StateFlow<ExplainStatusResponse>

    public suspend fun explain(): ExplainStatusResponse

    /**
     * Returns the status at once instead of suspending, so it can be called outside a coroutine.
     */
    public fun stopExplaining(): ExplainStatusResponse

    public suspend fun search(query: String, limit: Int = 12): List<MapSearchHit>

    public suspend fun domains(): DomainMapResponse

    public suspend fun mapDomains(): DomainMapResponse

    public suspend fun impact(base: String?, head: String?): ImpactResponse?

    public suspend fun impactOf(symbolId: String): ImpactResponse?

    public suspend fun insight(path: String): FileInsightResponse?

    public suspend fun inspect(
        path: String,
        folder: Boolean,
        section: String,
        stale: Boolean = false,
    ): InspectResponse?

    public suspend fun focus(path: String, folder: Boolean, focus: String): InspectFocusResponse?

    public suspend fun summarize(path: String, folder: Boolean = false): InspectResponse?

    public fun stopSummarizing(path: String, folder: Boolean = false)

    public suspend fun topics(path: String, folder: Boolean): List<ScopeTopic>

    public suspend fun start(): StartHereResponse

    public suspend fun buildKnowledge(): StartHereResponse

    public fun stopKnowledge()

    public suspend fun hideEntry(id: String): StartHereResponse

    public suspend fun overview(): OverviewResponse

    public suspend fun explainOverview(part: String, fresh: Boolean = false): OverviewResponse

    public suspend fun overviewPatterns(): List<OverviewPattern>

    /**
     * The default getter returns the shared NO_CHANGES flow, whose value stays 0L because nothing
     * here ever writes to it.
     */
    public val overviewChanges: StateFlow<Long>
        get() = NO_CHANGES

    public suspend fun overviewPeople(): OverviewPeople?

    public suspend fun overviewGuide(path: String): String? = null

    public suspend fun health(): HealthResponse

    public suspend fun refreshHealth(): HealthResponse

    public suspend fun validateHealth(requests: List<HealthRulingRequest>): HealthValidated

    public suspend fun addHealthInput(text: String): HealthResponse

    public suspend fun removeHealthInput(id: String): HealthResponse?

    public val healthChanges: StateFlow<Long>
        get() = NO_CHANGES

    public suspend fun rule(request: HealthRulingRequest): HealthResponse
}

/**
 * Typed as a read-only StateFlow so callers can't set it; this one instance backs both default
 * change flows.
 */
private val NO_CHANGES: StateFlow<Long> = MutableStateFlow(0L)
