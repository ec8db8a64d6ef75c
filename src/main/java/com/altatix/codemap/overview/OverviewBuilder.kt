/*
 * Turns the projects found in a build folder into overview apps, then derives externals, links,
 * endpoints, entry points, tags, source files and a fingerprint from those apps. Every helper
 * reads the same BuildFolder, and most are created lazily, so project discovery and code indexing
 * run on the first build call. The build method classifies each project by archetype and picks the
 * apps to keep. It then scans server code once and assigns routes per app into a shared map, which
 * later steps read for call links and endpoints. Test suites are merged into one app before
 * sorting, and the sorted app list feeds every later step.
 */
package com.altatix.codemap.overview

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewContainer
import com.altatix.client.response.OverviewEntryPoint
import com.altatix.client.response.OverviewExternal
import com.altatix.client.response.OverviewLink
import com.altatix.client.response.OverviewTag
import com.altatix.client.response.OverviewTech
import com.altatix.codemap.CodeMap
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.overview.build.AppCode
import com.altatix.codemap.overview.build.BuildFolder
import com.altatix.codemap.overview.build.EntryPoints
import com.altatix.codemap.overview.build.Project
import com.altatix.codemap.overview.build.ProjectFinder
import com.altatix.codemap.overview.build.ProjectKinds
import com.altatix.codemap.overview.build.ProjectLibraries
import com.altatix.codemap.overview.build.StackReader
import com.altatix.codemap.overview.build.SystemShape
import com.altatix.codemap.overview.parse.Dockerfiles
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.NativeScreens

/**
 * Builds the repository overview from its build folder: the apps, their externals and links,
 * tags, source files, a fingerprint, the endpoints each app declares and its entry points.
 */
class OverviewBuilder(
    private val map: CodeMap,
    tree: List<String>,
    left: List<String> = emptyList(),
    private val routes: ((List<String>) -> ApiScan)? = null,
    private val screens: (String, String) -> NativeScreens.FileScreens = NativeScreens::read,
    read: (String) -> String,
) {
    /**
     * Result of one build; repository holds PRODUCT, LIBRARY or MIXED.
     */
    data class Built(
        val apps: List<OverviewApp>,
        val externals: List<OverviewExternal>,
        val links: List<OverviewLink>,
        val tags: List<OverviewTag>,
        val sources: List<String>,
        val fingerprint: String,
        val endpoints: List<OverviewEndpoint> = emptyList(),
        val repository: String = PRODUCT,
        val entries: List<OverviewEntryPoint> = emptyList(),
    )

    /**
     * The single file view that every helper below reads.
     */
    private val folder = BuildFolder(tree, left, read)
    /**
     * Lazy, so ProjectFinder runs only when build first touches projects.
     */
    private val projects by lazy { ProjectFinder(folder).find() }
    private val projectDirs by lazy { projects.map(Project::dir).toSet() }
    private val code by lazy { AppCode(map, left, projectDirs) }
    private val kinds by lazy { ProjectKinds(folder, projectDirs) }
    private val libraries = ProjectLibraries(folder)
    private val stacks by lazy { StackReader(folder, code) }
    private val entryPoints by lazy { EntryPoints(folder, code, screens) }
    private val system by lazy { SystemShape(folder, code) }
    private val dockerfiles by lazy { folder.files.filter(FileNames::isDockerfile) }
    /**
     * Maps each Dockerfile to its COPY source paths, parsed once and reused for every project in
     * container.
     */
    private val copies by lazy { dockerfiles.associateWith { folder.text(it).let(Dockerfiles::copied) } }

    fun build(): Built {
        // Gradle roots are the directories of projects that carry a settings.gradle or
        // settings.gradle.kts marker; groupIn resolves each project against them.
        val gradleRoots = projects.filter { it.markers.any { marker -> FileNames.name(marker) in SETTINGS } }.map(Project::dir)
        val npmNames = libraries.npmPackages(projects)
        val archetypes = projects.associateWith { kinds.archetype(it, it.groupIn(gradleRoots)) }
        // Projects whose archetype has no kind are dropped from every later list.
        val described = projects.filter { archetypes.getValue(it).kind != null }
        val suites = described.filter { archetypes.getValue(it).kind == "tests" || Archetypes.isTest(it.dir) }
        val runnable = described.filter { it !in suites && archetypes.getValue(it).kind != "library" }
        // Examples are only counted here, for the tags; they never become apps.
        val examples = runnable.count { Archetypes.isExample(it.dir) }
        val nonExamples = runnable.filter { !Archetypes.isExample(it.dir) }
        // Directories that some non-example runnable project pulls in as a library.
        val usedBy = nonExamples.flatMap { project -> libraries.libraries(project, project.groupIn(gradleRoots), npmNames) }.toSet()
        // A runnable project that another one depends on is kept only when its archetype is
        // strong. For example, if server a uses module b and b is weak, b is dropped and its code
        // counts under a.
        val kept = nonExamples.filter { project ->
            project.dir !in usedBy || archetypes.getValue(project).strong
        }
        // Published, non-example libraries, excluding test suites, become LIBRARY entities.
        val libraryProjects = described.filter { project ->
            if (project in suites) {
                false
            } else {
                val archetype = archetypes.getValue(project)
                archetype.kind == "library" && archetype.published && !Archetypes.isExample(project.dir)
            }
        }
        // Without published libraries the repository is a product. With them, it is a library when
        // every kept project is docs, infra or tests, which includes having no kept project at
        // all; otherwise it is mixed.
        val repository = when {
            libraryProjects.isEmpty() -> PRODUCT
            kept.none { archetypes.getValue(it).kind !in SUPPORTING } -> LIBRARY
            else -> MIXED
        }
        val entities = kept.mapNotNull { project -> archetypes.getValue(project).kind?.let { project to it } } +
            libraryProjects.map { it to LIBRARY }
        val keptDirs = kept.map(Project::dir).toSet()
        // Library directories of each entity, with its own directory removed.
        val linked = entities.associate { (project, _) ->
            project.dir to libraries.libraries(project, project.groupIn(gradleRoots), npmNames).filter { it != project.dir }
        }
        // A library covers only its own directory. Other kinds add linked directories that are not
        // kept apps, so a kept dependency's code is counted once, under its own app. The project's
        // own directory is always first.
        val linkedCode = entities.associate { (project, kind) ->
            project.dir to if (kind == "library") listOf(project.dir) else listOf(project.dir) + linked.getValue(project.dir).filter { it !in keptDirs }
        }
        val serverDirs = entities.filter { it.second in SCANNED }.flatMap { (project, _) -> code.code(linkedCode.getValue(project.dir)).map { it.path } }.distinct()
        // The scanner runs once over all server and CLI code, or not at all when there is none. An
        // injected routes function replaces the default closure.
        val scan = if (serverDirs.isEmpty()) ApiScan(emptyList(), emptyList()) else (routes ?: OverviewBuilderBuildScannedClosure(entryPoints))(serverDirs)
        val endpointsByFile = scan.endpoints.groupBy { it.source.file }
        val socketsByFile = OverviewBuilderBuildInlinedGroupingByClosure(scan.sockets).eachCount()
        val entrypointsByFile = scan.entries.groupBy { it.source.file }
        // Filled per app in the loop below; system.calls and the endpoint list read it afterwards,
        // so the loop must run first.
        val routesByDir = HashMap<String, List<ApiEndpoint>>()

        val built = entities.map { (project, rawKind) ->
            val group = project.groupIn(gradleRoots)
            val directories = linkedCode.getValue(project.dir)
            val stack = stacks.stack(project, rawKind, directories, group)
            val selfGen = kinds.generatesApi(project, group)
            // Only server and agent kinds get routes, even though CLIs were scanned too.
            val projectRoutes = if (rawKind in SERVING) entryPoints.routesOf(project.dir, directories, endpointsByFile, selfGen) else emptyList()
            routesByDir[project.dir] = projectRoutes
            val extracted = projectRoutes.size
            // Next route files with no scanned endpoint each add one route to the count.
            val nextRoutes = if (rawKind in SERVING) code.code(directories).count { endpointsByFile[it.path] == null && FileNames.isNextRoute(it.path) } else 0
            val routeCount = extracted + nextRoutes
            val kind = refine(rawKind, stack, routeCount, selfGen)
            val archetype = archetypes.getValue(project)
            // Socket counts are summed over the app's files; only server and agent kinds get them.
            val sockets = if (rawKind in SERVING) code.code(directories).sumOf { socketsByFile[it.path] ?: 0 } else 0
            // The root project gets id "."; non-libraries list their linked code directories minus
            // their own, which is why the first entry is dropped.
            OverviewApp(project.dir.ifEmpty { "." }, nameOf(project), project.dir, kind, group, project.markers.first(), code.languages(directories), stack, if (rawKind == LIBRARY) linked.getValue(project.dir) else directories.drop(1), routeCount, sockets, archetype.label, archetype.evidence, container = container(project, group))
        }
        // All suites collapse into at most one tests app, whose id must avoid the ids already
        // built.
        val testSuite = suite(suites, archetypes, gradleRoots, built.map { it.id }.toSet())
        // Kinds missing from KIND_ORDER sort last at 99; ties are ordered by id.
        val apps = (built + listOfNotNull(testSuite)).sortedWith(
            compareBy<OverviewApp> { KIND_ORDER.indexOf(it.kind).let { index -> if (index < 0) 99 else index } }.thenBy { it.id },
        )
        val externals = system.externals(apps, stacks.externals)
        val libraryLinks = apps.filter { it.kind != LIBRARY && it.kind != "tests" }.flatMap { core ->
            linked[core.path].orEmpty().filter { it in keptDirs }.map { path ->
                OverviewLink(core.id, path.ifEmpty { "." }, "includes", "structural", KnowledgeEvidence(core.buildFile, 1, 1))
            }
        }
        val links = system.links(apps, externals) + libraryLinks + system.calls(apps, routesByDir)
        val endpoints = apps.flatMap { app -> routesByDir[app.path].orEmpty().map { route -> OverviewEndpoint(app.id, route.method, route.path, route.framework, route.source.file, route.source.startLine) } }
        // Entry points are collected over the app's code plus its library directories. Scanned
        // rpc-serves entries only tell declaredApis which names are already served. They are
        // removed afterwards, and duplicates by app, kind and name keep the first.
        val points = apps.filter { it.kind != "tests" && it.kind != LIBRARY }.flatMap { app ->
            val appCode = code.code(listOf(app.path) + app.libraries)
            buildList {
                appCode.flatMap { entrypointsByFile[it.path].orEmpty() }.mapTo(this) { point -> OverviewEntryPoint(app.id, point.kind, point.name, point.detail, KnowledgeEvidence(point.source.file, point.source.startLine, point.source.startLine, point.name)) }
                addAll(entryPoints.screens(app, appCode))
                addAll(entryPoints.commands(app))
                addAll(entryPoints.declaredApis(app, filter { it.kind == "rpc-serves" }.map { it.name }.toSet()))
                addAll(entryPoints.timed(app))
            }
        }.filter { it.kind != "rpc-serves" }.distinctBy { Triple(it.app, it.kind, it.name) }
        val sources = sources(projects)
        val joined = apps.joinToString("\n") { app -> "${app.id}:${app.kind}:${app.stack.joinToString(",") { it.id }}" }
        // The fingerprint changes when any app's id, kind or stack ids change, or when any source
        // file's path or text hash changes.
        val fingerprint = Keys.sha(joined + "\n" + sources.joinToString("\n") { "$it:${folder.text(it).hashCode()}" })
        return Built(apps, externals, links, system.tags(apps, externals, repository, examples), sources, fingerprint, endpoints, repository, points)
    }

    private fun suite(suites: List<Project>, archetypes: Map<Project, Archetypes.Archetype>, gradleRoots: List<String>, taken: Set<String>): OverviewApp? {
        // No suites means no tests app.
        val first = suites.minByOrNull(Project::dir) ?: return null
        val paths = suites.map(Project::dir).sorted()
        val archetype = archetypes.getValue(first)
        val group = first.groupIn(gradleRoots)
        val single = suites.size == 1
        // With several suites the id tries "tests", then "tests-suites", "tests-suites-suites",
        // and so on until it is unused.
        val id = if (single) first.dir.ifEmpty { "." } else generateSequence("tests") { "$it-suites" }.first { it !in taken }
        // A single suite keeps its own directory and name. Several suites share their common path
        // prefix and list every suite path as libraries.
        return OverviewApp(
            id,
            if (single) nameOf(first) else "Tests",
            if (single) first.dir else common(paths),
            "tests",
            group,
            first.markers.first(),
            code.languages(paths),
            stacks.stack(first, "tests", paths, group),
            if (single) emptyList() else paths,
            0,
            0,
            if (single) archetype.label else "${suites.size} test suites and fixtures",
            archetype.evidence,
        )
    }

    /**
     * Resolves a project's runnable container: a Dockerfile inside the project outranks a
     * group-level Dockerfile whose name matches it, which outranks a Dockerfile elsewhere in the
     * tree that packages the project by `COPY` path.
     */
    private fun container(project: Project, group: String?): OverviewContainer? {
        // Last path segment, used to match a Dockerfile in the group directory by name.
        val name = project.dir.substringAfterLast('/')
        // Shortest paths first, so the Dockerfile nearest the project directory is tried first.
        val own = folder.inDir[project.dir].orEmpty().filter(FileNames::isDockerfile).sortedBy { it.length }
        val sibling = if (group == null || name.isEmpty()) emptyList()
        else folder.inDir[group].orEmpty().filter { FileNames.isDockerfile(it) && FileNames.name(it).contains(name) }
        // Skipped for the root project, whose COPY prefix would be a bare "/". A project's own
        // Dockerfiles are excluded here because they were already tried.
        val copied = if (project.dir.isEmpty()) emptyList() else dockerfiles.filter { it !in own && copies.getValue(it).any { path -> path.startsWith("${project.dir}/") } }
        for (file in own + sibling + copied) {
            // Files from which no image can be read are skipped; the first readable one wins.
            val image = folder.text(file).let(Dockerfiles::image) ?: continue
            return OverviewContainer(file, image.startLine ?: image.baseLine, image.base, image.ports, image.start)
        }
        return null
    }

    /**
     * Longest shared leading path segments; for "apps/a/test" and "apps/b/test" it returns "apps".
     * The list must not be empty.
     */
    private fun common(paths: List<String>): String {
        val parts = paths.map { it.split('/') }
        val shared = parts.first().indices.takeWhile { index -> parts.all { it.getOrNull(index) == parts.first()[index] } }.size
        return parts.first().take(shared).joinToString("/")
    }

    /**
     * A `server` without routes, declared or generated, is a `worker` when its stack has a
     * framework and a `tool` otherwise.
     */
    private fun refine(kind: String, stack: List<OverviewTech>, routes: Int, generated: Boolean): String =
        when {
            kind != "server" -> kind
            routes > 0 || generated -> "server"
            // For example, a server with 0 routes and no generated API, whose stack has a
            // framework, becomes a worker.
            stack.any { it.role == "framework" } -> "worker"
            else -> "tool"
        }

    /**
     * Last directory segment; the root project falls back to the map's module label.
     */
    private fun nameOf(project: Project): String =
        project.dir.substringAfterLast('/').ifEmpty { map.moduleLabel("") }

    private fun sources(projects: List<Project>): List<String> {
        val buildFiles = projects.flatMap(Project::markers)
        // Guides at the root, guides up to two levels deep, and the README of each project.
        val guides = folder.files.filter { path ->
            val name = path.substringAfterLast('/').lowercase()
            // Depth is the number of slashes, so root files have depth 0.
            val depth = path.count { it == '/' }
            val rootGuide = depth == 0 && (name.startsWith("readme") || name in GUIDES || name == "makefile")
            val nestedGuide = depth <= 2 && (name in GUIDES || name == "pull_request_template.md")
            // A README counts when it sits directly in a project's directory; files without a
            // slash match the root project "".
            rootGuide || nestedGuide || name.startsWith("readme") && projects.any { it.dir == path.substringBeforeLast('/', "") }
        }
        // Build markers and guides may overlap, so they are de-duplicated and sorted for a stable
        // fingerprint.
        return (buildFiles + guides).distinct().sorted()
    }

    companion object {
        const val PRODUCT = "product"
        const val LIBRARY = "library"
        const val MIXED = "mixed"
        const val OPENAPI = "OpenAPI"
        // Lower-case names of repository guide files.
        private val GUIDES = setOf(
            "agents.md", "claude.md", "contributing.md", "development.md",
            "deployment.md", "setup.md", "architecture.md",
        )
        private val SETTINGS = setOf("settings.gradle", "settings.gradle.kts")
        // Kinds whose modules serve routes; CLIs are scanned for endpoints as well.
        private val SERVING = setOf("server", "agent")
        /**
         * Kinds whose code is handed to the endpoint scanner.
         */
        private val SCANNED = SERVING + "cli"
        /**
         * Kinds that do not make a repository more than a library.
         */
        private val SUPPORTING = setOf("docs", "infra", "tests")
        /**
         * Display order of app kinds.
         */
        internal val KIND_ORDER = listOf("web", "mobile", "desktop", "server", "worker", "agent", "tool", "cli", "library", "docs", "tests", "infra")
    }
}
