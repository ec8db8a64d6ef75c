package com.altatix.codemap.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewRouteGroup

/**
 * Pure shaping: raw endpoints → route groups keyed by (app, resource).
 *
 * Groups never merge across apps, since the app is part of the key.
 */
internal object RouteGroups {

    fun of(endpoints: List<OverviewEndpoint>): List<OverviewRouteGroup> =
        endpoints.groupBy { it.app to resource(it.path) }
            .map { (key, routes) ->
                // Evidence points at the file declaring most of the group's routes,
                // at the first of them in that file.
                val file = routes.groupingBy(OverviewEndpoint::file)
                    .eachCount().maxBy { it.value }.key
                val line = routes.filter { it.file == file }.minOf(OverviewEndpoint::line)
                OverviewRouteGroup(
                    app = key.first,
                    path = key.second,
                    routes = routes.map { "${it.method} ${it.path}" }.distinct().sorted(),
                    evidence = KnowledgeEvidence(file, line, line),
                )
            }
            .sortedWith(compareBy(OverviewRouteGroup::app, OverviewRouteGroup::path))

    /**
     * The resource a path is about: its leading literal segments, stopping at the first
     * dynamic segment (`{id}`, `:id`, `*`). A fully literal path of more than one segment
     * drops its last segment.
     */
    private fun resource(path: String): String {
        // Empty segments are dropped, so doubled or trailing slashes do not split groups.
        val segments = path.split('/').filter(String::isNotEmpty)
        val literal = segments.takeWhile { !it.startsWith("{") && !it.startsWith(":") && it != "*" }
        // E.g. "/users/list" → "/users", "/users/{id}/posts" → "/users", while "/users" and "/"
        // stay as they are.
        val resource = if (literal.size == segments.size && literal.size > 1) {
            literal.dropLast(1) // fully literal: the last segment is dropped
        } else {
            literal
        }
        // A path whose first segment is dynamic joins the "/" group.
        return "/" + resource.joinToString("/")
    }
}
