/*
 * Builds the overview's entry groups: route endpoints pass through RouteGroups and become routes
 * groups, while other entry points are bucketed by app, kind and, for rpc, the service prefix of
 * the name. Each bucket gets a title, a sorted distinct list of labels and one evidence location.
 * The result is ordered by app, then ORDER position, then title.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewEntryGroup
import com.altatix.client.response.OverviewEntryPoint
import com.altatix.client.response.OverviewRouteGroup

/** Groups route endpoints and other entry points into titled entry groups: screen, routes, rpc, graphql, command, job, scheduled. */
object EntryGroups {

    private val TITLES = mapOf(
        "screen" to "Screens",
        "job" to "Jobs",
        "scheduled" to "Scheduled work",
        "command" to "Commands",
        "rpc" to "gRPC",
        "graphql" to "GraphQL",
    )
    const val ROUTES = "routes"

    // presentation order: screen, routes, rpc, graphql, command, job, scheduled
    internal val ORDER = listOf("screen", ROUTES, "rpc", "graphql", "command", "job", "scheduled")

    fun of(endpoints: List<OverviewEndpoint>, entries: List<OverviewEntryPoint>): List<OverviewEntryGroup> {
        val routes =
            RouteGroups.of(endpoints).map { g: OverviewRouteGroup ->
                OverviewEntryGroup(key(g.app, ROUTES, g.path), g.app, ROUTES, g.path, g.routes, g.evidence)
            }
        // For rpc, name Billing.Charge gives service Billing, so each service forms its own group;
        // other kinds use null and form one group per app and kind.
        val byKey =
            entries.groupBy { e -> Triple(e.app, e.kind, if (e.kind == "rpc") e.name.substringBefore('.') else null) }
        val others = byKey
            .map { (key, eps) ->
                val (app, kind, service) = key
                val title = service ?: (TITLES[kind] ?: kind)
                // most-common file, then earliest line
                val file = eps.groupingBy { it.evidence.file }.eachCount().maxBy { it.value }.key
                val line = eps.filter { it.evidence.file == file }.minOf { it.evidence.startLine }
                OverviewEntryGroup(
                    key(app, kind, title),
                    app,
                    kind,
                    title,
                    eps
                        .map { p ->
                            val suffix = p.detail?.takeIf { it != p.name }?.let { " ($it)" } ?: ""
                            // A detail that is null or equals the name adds nothing; name sync
                            // with detail cron becomes sync (cron).
                            p.name + suffix
                        }.distinct()
                        .sorted(),
                    KnowledgeEvidence(file, line, line),
                )
            }
        // Kinds missing from ORDER get index ORDER.size, which is 7, so they sort after all known
        // kinds.
        return (routes + others).sortedWith(
            compareBy<OverviewEntryGroup> { it.app }
                .thenBy { ORDER.indexOf(it.kind).let { i -> if (i < 0) ORDER.size else i } }
                .thenBy { it.title },
        )
    }

    private fun key(app: String, kind: String, title: String) = "$app|$kind|$title"
}
