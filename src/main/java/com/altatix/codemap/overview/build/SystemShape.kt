package com.altatix.codemap.overview.build

import com.altatix.apidoc.ApiEndpoint
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewExternal
import com.altatix.client.response.OverviewLink
import com.altatix.client.response.OverviewTag
import com.altatix.client.response.OverviewTech
import com.altatix.codemap.overview.parse.SourceStrings
import com.altatix.codemap.overview.pipeline.CiSystems
import com.altatix.codemap.overview.pipeline.PipelineFiles

/** Who depends on what outside the repository, and who talks to whom inside it. */
internal class SystemShape(private val folder: BuildFolder, private val code: AppCode) {

    /** Third-party services the apps depend on: named once, linked to every app that uses them. */
    fun externals(apps: List<OverviewApp>, outside: Set<String>): List<OverviewExternal> {
        // Insertion order keeps each service where it was first seen.
        val byId = LinkedHashMap<String, Pair<OverviewTech, MutableList<String>>>()
        apps.filter { it.kind != "infra" }.forEach { app ->
            app.stack.filter { it.id in outside }.forEach { tech ->
                byId.getOrPut(tech.id) { tech to mutableListOf() }.second += app.id
            }
        }
        // An app can list the same tech more than once, so each user is kept once. links() looks
        // each user up in the same apps list, so a user missing from it throws.
        return byId.values.map { (tech, users) ->
            OverviewExternal(tech.id, tech.name, tech.role, tech.icon, users.distinct())
        }
    }

    /** App to service, from the dependency declarations: the evidence is the declaring line. */
    fun links(apps: List<OverviewApp>, externals: List<OverviewExternal>): List<OverviewLink> =
        externals.flatMap { (id, _, role, _, users) ->
            users.map { app ->
                val tech = apps.first { it.id == app }.stack.first { it.id == id }
                // The label for the dependency's id comes first, then its role's label, then
                // "uses". Example: redis gets "cache" whatever its role is.
                OverviewLink(app, "ext:$id", LINK_LABEL[id] ?: ROLE_LABEL[role] ?: "uses", "structural",
                    KnowledgeEvidence(tech.file, tech.line, tech.line, tech.name))
            }
        }

    /**
     * App calls app: the caller's source sends a request under the callee's mounted path. The
     * path is the proof and the file:line where the match sits is the evidence, so the link is
     * structural. Without routes to match there is no link.
     */
    fun calls(apps: List<OverviewApp>, declared: Map<String, List<ApiEndpoint>>): List<OverviewLink> {
        // A server whose routes yield no prefix of two or more fixed segments is dropped here and
        // can never be called.
        val servers = apps
            .filter { it.kind == "server" && it.routes > 0 }
            .associateWith { prefixes(declared[it.path].orEmpty()) }
            .filterValues(Set<String>::isNotEmpty)
        // Returns before any caller source is read when there is nothing to match.
        if (servers.isEmpty()) return emptyList()

        return apps.flatMap { app ->
            // Servers, infrastructure, tests and libraries are not searched as callers.
            if (app.kind in setOf("server", "infra", "tests", "library")) return@flatMap emptyList<OverviewLink>()
            val files = code.code(listOf(app.path)).sortedWith(SystemShapeCallsInlinedSortedByClosure())
            servers.mapNotNull { (server, paths) ->
                if (server.id == app.id) return@mapNotNull null
                // The sequence stops at the first file with a hit, so the sort order above decides
                // which file:line becomes the evidence.
                val hit = files.asSequence().mapNotNull { file ->
                    val text = folder.text(file.path)
                    // A plain substring test comes before the literal parser, so files that never
                    // mention a prefix are not parsed. A substring hit still needs a real string
                    // literal under the path.
                    if (paths.none(text::contains)) return@mapNotNull null
                    // Files with no known language cannot have their literals read, so they never
                    // give evidence.
                    val language = file.language ?: return@mapNotNull null
                    val (literal, line) =
                        SourceStrings.paths(language, text).firstOrNull { (value) -> paths.any { SourceStrings.under(value, it) } }
                            ?: return@mapNotNull null
                    KnowledgeEvidence(file.path, line, line, literal)
                }.firstOrNull() ?: return@mapNotNull null
                OverviewLink(app.id, server.id, "REST", "structural", hit)
            }
        }
    }

    /** The paths each route set is mounted at, as request strings: `/v1/payments`. */
    private fun prefixes(routes: List<ApiEndpoint>): Set<String> = HashSet<String>().apply {
        routes.forEach { route ->
            val all = route.path.split('/').filter { it.isNotEmpty() }
            val fixed = all.takeWhile { !it.startsWith("{") && !it.startsWith(":") && it != "*" }
            // Drops the last segment only when the whole path is fixed and has more than two
            // segments, so it reads as the mount point. Example: `/v1/payments/refund` gives
            // `/v1/payments`, `/v1/payments/{id}` stops at the parameter and gives `/v1/payments`,
            // and `/v1/payments` stays as it is.
            val trimmed = if (fixed.size == all.size && fixed.size > 2) fixed.dropLast(1) else fixed
            // One-segment prefixes such as `/health` or `/api` are skipped, since they would match
            // almost any caller.
            if (trimmed.size >= 2) add("/" + trimmed.joinToString("/"))
        }
    }

    /** What the repository is, in short technical nouns, every one backed by a thing counted. */
    fun tags(apps: List<OverviewApp>, externals: List<OverviewExternal>, repository: String, examples: Int): List<OverviewTag> = buildList {
        val running = apps.filter { it.kind !in setOf("infra", "tests", "library") }
        val packages = apps.filter { it.kind == "library" }
        // Shipping a package or being one are the same fact: say it once, say which it is here.
        if (packages.isNotEmpty())
            add(
                OverviewTag(
                    label = if (repository == "library") "Library" else "Packages",
                    detail = "${packages.size} package${if (packages.size == 1) "" else "s"} made to be installed by others" +
                        if (repository == "library") ": what this repository ships" else ", beside the apps",
                    evidence = packages.first().decidedBy,
                )
            )
        // Infrastructure, tests and libraries do not count as apps here.
        if (running.size >= 2) add(OverviewTag("Monorepo", "${running.size} apps in one repository"))

        val servers = apps.filter { it.kind == "server" }
        val routes = servers.sumOf(OverviewApp::routes)
        if (routes > 0)
            add(
                OverviewTag(
                    label = "HTTP API",
                    detail = "$routes routes in ${servers.joinToString(", ") { it.name }}",
                    evidence = KnowledgeEvidence(servers.first().buildFile, 1, 1),
                )
            )

        // One server built from many modules is a modular monolith, not several services.
        if (servers.size == 1 && servers.single().libraries.size >= 8)
            // A single server with fewer than 8 modules gets neither this tag nor the next one.
            add(OverviewTag("Modular monolith", "one server built from ${servers.single().libraries.size} modules"))
        else if (servers.size >= 2)
            add(OverviewTag("Several services", "${servers.size} servers: ${servers.joinToString(", ") { it.name }}"))

        val workers = apps.filter { it.kind == "worker" }
        if (workers.isNotEmpty()) add(OverviewTag("Background work", workers.joinToString(", ") { it.name }))

        val sockets = apps.sumOf(OverviewApp::sockets)
        val realtime = externals.filter { it.role == "realtime" }.map(OverviewExternal::name) +
            if (sockets > 0) listOf("WebSocket") else emptyList()
        // Stops "WebSocket" from showing twice when a realtime service already has that name.
        if (realtime.isNotEmpty()) add(OverviewTag("Realtime", realtime.distinct().joinToString(", ")))

        val data = externals.filter { it.role == "data" }.map(OverviewExternal::name)
        if (data.isNotEmpty()) add(OverviewTag("Data", data.joinToString(", ")))
        val queues = externals.filter { it.role == "messaging" }.map(OverviewExternal::name)
        if (queues.isNotEmpty()) add(OverviewTag("Queues", queues.joinToString(", ")))
        val ai = externals.filter { it.role == "ai" }.map(OverviewExternal::name)
        if (ai.isNotEmpty()) add(OverviewTag("AI", ai.joinToString(", ")))

        // Only the first infrastructure app is described.
        apps.firstOrNull { it.kind == "infra" }?.let { infra ->
            val providers = infra.stack.filter { it.id in setOf("aws", "googlecloud", "azure", "cloudflare") }.map(OverviewTech::name)
            val managed = infra.stack.filter { it.role == "cloud" && it.id !in setOf("aws", "googlecloud", "azure") }.map(OverviewTech::name)
            add(
                OverviewTag(
                    label = "Infrastructure as code",
                    detail = "Terraform" +
                        (if (providers.isNotEmpty()) " on ${providers.joinToString(", ")}" else "") +
                        (if (managed.isNotEmpty()) ": ${managed.joinToString(", ")}" else ""),
                    evidence = KnowledgeEvidence(infra.buildFile, 1, 1),
                )
            )
        }

        // One place decides which pipeline files mean which CI.
        val systems = CiSystems.used(PipelineFiles(folder.files, emptyList(), SystemShapeTagsClosure6(folder)))
        if (systems.isNotEmpty())
            // Each system is a name and the pipeline file that showed it. The first system's file
            // is the evidence.
            add(
                OverviewTag(
                    "CI",
                    systems.joinToString(", ") { it.first },
                    KnowledgeEvidence(systems.first().second, 1, 1),
                )
            )

        if (examples > 0) add(OverviewTag("Examples", "$examples samples and starters, beside the product"))
    }

    private companion object {
        /** What an app does with a dependency, as the label on the edge. */
        val LINK_LABEL = mapOf(
            "postgresql" to "SQL",
            "mysql" to "SQL",
            "sqlite" to "SQL",
            "redis" to "cache",
            "awss3" to "files",
            "livekit" to "voice & video",
        )

        /**
         * Used only when the dependency's id has no entry in LINK_LABEL.
         */
        val ROLE_LABEL = mapOf(
            "data" to "stores",
            "messaging" to "queue",
            "realtime" to "realtime",
            "ai" to "API",
            "cloud" to "SDK",
            "service" to "API",
        )
    }
}
