/*
 * Gathers an application's entry points from the files of a build folder and turns each into an
 * OverviewEntryPoint with the file and line it came from. Routes come from scanned code endpoints,
 * with OpenAPI descriptions as a fallback. Screens combine place-based, declared and, for mobile
 * apps, native screens. RPC and GraphQL operations come from proto and schema files, scheduled
 * jobs from vercel.json crons and Kubernetes CronJobs, and commands from package.json or
 * pyproject.toml. Proto and CronJob files are parsed lazily, once per instance, and shared by
 * every app passed in.
 */
package com.altatix.codemap.overview.build

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiScanner
import com.altatix.apidoc.ApiSource
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewEntryPoint
import com.altatix.codemap.MapFile
import com.altatix.codemap.overview.Archetypes
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.GraphqlSchema
import com.altatix.codemap.overview.parse.KubernetesJobs
import com.altatix.codemap.overview.parse.NativeScreens
import com.altatix.codemap.overview.parse.OpenApiRoutes
import com.altatix.codemap.overview.parse.ProtoServices
import com.altatix.codemap.overview.parse.Screens
import com.altatix.codemap.overview.parse.YamlTree

/**
 * The entry points an application presents — screens, routes, RPC and GraphQL operations,
 * scheduled jobs and commands — with the file and line each one is read from.
 */
internal class EntryPoints(
    private val folder: BuildFolder,
    private val code: AppCode,
    private val screens: (String, String) -> NativeScreens.FileScreens = EntryPointsClosure(NativeScreens),
) {
    /** Routes the endpoint scanner recognises in the given files. */
    fun scan(paths: List<String>): ApiScan = ApiScanner().scan(paths.map { ApiSource(it, folder.text(it)) })

    /**
     * Endpoints found in the code under [dirs]; when there are none, the routes of the
     * OpenAPI descriptions there.
     */
    fun routesOf(
        dir: String,
        dirs: List<String>,
        byFile: Map<String, List<ApiEndpoint>>,
        generated: Boolean,
    ): List<ApiEndpoint> {
        // Endpoints of each code file under dirs are concatenated in file order; this branch
        // removes no duplicates.
        val inCode = code.code(dirs).flatMap { byFile[it.path].orEmpty() }
        // Code endpoints take priority, so OpenAPI files are read only when the code yields none.
        if (inCode.isNotEmpty()) return inCode
        return folder.files
            .filter {
                // A file must be readable, lie under one of dirs (an empty dir matches every
                // file), and either be named as OpenAPI or, for generated apps, be any YAML under
                // dir. For example, with dir "api" and generated true, "api/spec.yaml" qualifies
                // by location alone.
                OpenApiRoutes.readable(it) &&
                    dirs.any { d -> d.isEmpty() || it.startsWith("$d/") } &&
                    (
                        OpenApiRoutes.named(it) ||
                            (generated && FileNames.isYaml(it) && (dir.isEmpty() || it.startsWith("$dir/")))
                    )
            }
            .flatMap { file ->
                OpenApiRoutes.read(folder.text(file)).map {
                    // The id joins file, line, method and path, so it is unique per location; the
                    // later distinctBy keeps only the first file's copy of each method and path.
                    ApiEndpoint("$file:${it.line}:${it.method}:${it.path}", it.method, it.path, "OpenAPI", ApiEvidence(file, it.line, it.line))
                }
            }
            .distinctBy { it.method to it.path }
    }

    /**
     * Returns nothing for kinds outside SCREENED.
     */
    fun screens(app: OverviewApp, own: List<MapFile>): List<OverviewEntryPoint> {
        if (app.kind !in SCREENED) return emptyList()
        // The third argument tells Screens whether the app is mobile.
        val placed = Screens.byPlace(app.path, folder.files, app.kind == "mobile")
        val declared =
            own.flatMap {
                val source = folder.text(it.path)
                // Declarations are read only from files that mayDeclare accepts.
                if (Screens.mayDeclare(it.path, source)) Screens.declared(it.path, source) else emptyList()
            }
        // Because distinctBy keeps the first screen for each route, placed screens win over
        // declared ones, and declared ones win over native ones.
        return (placed + declared + (if (app.kind == "mobile") native(app) else emptyList()))
            .distinctBy { it.route }
            .map {
                OverviewEntryPoint(
                    app.id,
                    "screen",
                    it.route,
                    null,
                    KnowledgeEvidence(it.file, it.line, it.line, it.route),
                )
            }
    }

    /**
     * Screens a native application declares in its own and its libraries' files, plus the
     * views those files present, when any are presented.
     */
    private fun native(app: OverviewApp): List<Screens.Screen> {
        // The app's own path and its libraries' paths together bound which files are read.
        val dirs = (listOf(app.path) + app.libraries).map { it.prefix() }
        val read =
            folder.files
                .filter { file -> dirs.any { file.startsWith(it) } }
                .map { screens(it, folder.text(it)) }
        // Routes are collected as presented across all files, so a view in one file counts if any
        // file presents it; when nothing is presented, no views are added.
        val presented = read.flatMapTo(HashSet()) { it.presented }
        val views = if (presented.isEmpty()) emptyList() else read.flatMap { it.views }.filter { it.route in presented }
        return read.flatMap { it.declared } + views
    }

    fun declaredApis(
        app: OverviewApp,
        serves: Set<String>,
    ): List<OverviewEntryPoint> {
        // Uses the same directory bounds as native.
        val dirs = (listOf(app.path) + app.libraries).map { it.prefix() }
        // Proto methods in the application's own files, or of a service it serves.
        val protos =
            this.protos.filter { (file, methods) ->
                file.isOwn(dirs) ||
                    methods.any { it.service in serves }
            }
        // Methods are filtered again per method. In an own file every method is kept; elsewhere
        // only methods of served services are kept. A foreign file with services A and B, and
        // serves = {A}, gives only A's methods.
        val rpc =
            protos.flatMap { (file, methods) ->
                methods.filter { file.isOwn(dirs) || it.service in serves }.map {
                    OverviewEntryPoint(
                        app.id,
                        "rpc",
                        "${it.service}.${it.name}",
                        null,
                        KnowledgeEvidence(file, it.line, it.line, it.name),
                    )
                }
            }
        // GraphQL operations come only from the app's own files; serves plays no part here.
        val graphql =
            folder.files.filter { GraphqlSchema.reads(it) && it.isOwn(dirs) }
                .flatMap { file ->
                    GraphqlSchema
                        .read(folder.text(file))
                        .map {
                            OverviewEntryPoint(
                                app.id,
                                "graphql",
                                it.name,
                                it.kind,
                                KnowledgeEvidence(file, it.line, it.line, it.name),
                            )
                        }
                }
        return rpc + graphql
    }

    /** Proto service methods in the folder by file, read once. */
    private val protos: Map<String, List<ProtoServices.Method>> by lazy {
        // Files whose read yields no methods are dropped, so each remaining entry has at least one
        // method.
        folder.files
            .filter { ProtoServices.reads(it) }
            .associateWith { ProtoServices.read(folder.text(it)) }
            .filterValues { it.isNotEmpty() }
    }

    fun timed(app: OverviewApp): List<OverviewEntryPoint> {
        // vercel.json is considered only when it sits directly under the app's prefix and the
        // folder knows it.
        val vercel = (app.path.prefix() + "vercel.json").takeIf { it in folder.known }
        val vercelEntries =
            vercel?.let { file ->
                val crons = YamlTree.read(folder.text(file))?.get("crons")?.children.orEmpty()
                crons.mapNotNull { cron ->
                    val path = cron["path"]?.text ?: return@mapNotNull null
                    OverviewEntryPoint(
                        app.id,
                        "scheduled",
                        path,
                        cron["schedule"]?.text,
                        KnowledgeEvidence(file, cron.line, cron.line, path),
                    )
                }
            }.orEmpty()
        // Kubernetes CronJobs in the application's folder, or run from an image named for it.
        val own = app.name.lowercase()
        val jobs =
            cronJobs.flatMap { (file, items) ->
                items
                    .filter { job ->
                        (app.path.isNotEmpty() && file.startsWith(app.path.prefix())) ||
                            job.images.any {
                                // The image reference is reduced to its bare name.
                                // "reg.io/team/my-app:1.2@sha256:x" becomes "my-app", which
                                // matches the app names "my-app" and "app".
                                val image = it.substringBefore('@').substringAfterLast('/').substringBefore(':').lowercase()
                                image == own || image.endsWith("-$own")
                            }
                    }
                    .map {
                        OverviewEntryPoint(app.id, "scheduled", it.name, it.schedule, KnowledgeEvidence(file, it.line, it.line, it.name))
                    }
            }
        return vercelEntries + jobs
    }

    /**
     * YAML files are parsed only when mayHold accepts their text, and files without scheduled jobs
     * are dropped.
     */
    private val cronJobs: Map<String, List<KubernetesJobs.Scheduled>> by lazy {
        folder.files
            .filter { FileNames.isYaml(it) }
            .associateWith { file ->
                folder.text(file).let { if (KubernetesJobs.mayHold(it)) KubernetesJobs.read(it) else emptyList() }
            }
            .filterValues { it.isNotEmpty() }
    }

    /**
     * The kind of command is chosen by the build file's name; any other build file yields no
     * commands.
     */
    fun commands(app: OverviewApp): List<OverviewEntryPoint> {
        val file = app.buildFile
        return when (FileNames.name(file)) {
            "package.json" -> {
                // A package.json without a bin entry yields no commands.
                val bin = YamlTree.read(folder.text(file))?.get("bin") ?: return emptyList()
                // A bin string is one command named after the app. Otherwise each keyed child is a
                // command, and children without a key are skipped.
                if (bin.value != null) {
                    listOf(OverviewEntryPoint(app.id, "command", app.name, bin.value, KnowledgeEvidence(file, bin.line, bin.line, "bin")))
                } else {
                    bin.children.mapNotNull { c ->
                        val key = c.key ?: return@mapNotNull null
                        OverviewEntryPoint(app.id, "command", key, c.value, KnowledgeEvidence(file, c.line, c.line, key))
                    }
                }
            }
            "pyproject.toml" ->
                Archetypes.pythonScripts(folder.text(file)).map { (command, target) ->
                    OverviewEntryPoint(
                        app.id,
                        "command",
                        command,
                        target,
                        KnowledgeEvidence(file, folder.lineOf(file, command), folder.lineOf(file, command), command),
                    )
                }
            else -> emptyList()
        }
    }

    /**
     * Plain prefix matching against the given directory prefixes.
     */
    private fun String.isOwn(dirs: List<String>) = dirs.any { startsWith(it) }

    private companion object {
        /**
         * App kinds for which screens are collected.
         */
        val SCREENED = setOf("web", "mobile", "desktop", "docs")
    }
}
