/*
 * Builds the "References" inspector pages, as lists of blocks, for a source file, a build file or
 * a folder. For a source file it finds the build files that govern its directory and parses their
 * dependencies. It then matches the file's imports against those dependencies with LibraryMatcher
 * and lists matched libraries alongside external imports that nothing declared explains. For build
 * files and folders, declarations feeds usage, which scans code and test files under a path prefix
 * and counts how many files import each library key. declaredPage groups the results by scope, and
 * page wraps every result in a summary heading and a "Learn more" section. Build files are read
 * again through the workspace on each call, together with a version-catalog map merged from every
 * libs.versions.toml in the tree.
 */
package com.altatix.codemap.inspect.references

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.inspect.built.BuiltInspector
import com.altatix.sourceparser.ParseLimit
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * What a file or folder brings in from outside: the libraries the build files
 * declare, whether the code imports them, and links to read about them.
 */
class ReferencesInspector(
    private val map: CodeMap,
    private val workspace: WorkspaceManager,
    private val descriptions: KeptDescriptions? = null,
    private val built: suspend (MapFile) -> BuiltInspector.Read? = ReferencesInspectorClosure(),
) {

    suspend fun file(path: String): List<Block> {
        // The build-file check runs before the map lookup, so a build file gets its page even when
        // it is not on the map.
        if (BuildFiles.isBuildFile(path)) return buildFile(path)
        val f = map.files[path]
            ?: return listOf(HeadingBlock("References"), CalloutBlock("Not on the map yet."))
        val tree = workspace.tree().files
        // The default of "" gives the root for top-level paths; "app/src/Main.kt" gives "app/src".
        val dir = path.substringBeforeLast('/', "")
        val declared = declarations(BuildFiles.governing(dir, tree))
        val matcher = LibraryMatcher(declared.flatMap { it.dependencies })
        val source = text(path)
        // Imports are parsed on ParseLimit.dispatcher, which bounds how many parses run at once.
        val fileImports = withContext(ParseLimit.dispatcher, ReferencesInspectorFileImportsClosure(f, source))
        // Unlike usage, this counts every matching import, not files: a file importing three
        // classes from one library gives that library 3.
        val fileCounts = fileImports.mapNotNull { matcher.match(f.language, it) }
            .groupingBy { it.key }.eachCount()
        // When several governing build files declare the same key, associateBy keeps the one
        // listed last.
        val byKey = declared.flatMap { it.dependencies }.sortedBy { it.key }.associateBy { it.key }
        // Rows are ordered by import count, highest first, with ties broken by key.
        val fromBuild = fileCounts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .mapNotNull { (key, uses) ->
                byKey[key]?.let { d -> row(d, "${d.version ?: "no version"} · ${d.scope}", uses, null) }
            }
        // Imports that no declared library explains, listed as transitive.
        val unlisted = fileImports
            .filter { matcher.match(f.language, it) == null }
            .mapNotNull { external(f.language, it) }
            .distinct()
            .map {
                ListRow(
                    label = it,
                    detail = "not in the build file",
                    kind = "library",
                    meta = "transitive",
                    href = "import:$it",
                )
            }
        // Only the declared libraries this file actually imports are passed on for links.
        val learning = learn(f, fileCounts.keys.mapNotNull { byKey[it] })
        // The page header counts transitive imports as libraries too.
        val total = fromBuild.size + unlisted.size
        return page(
            total,
            learning,
            listOfNotNull(
                HeadingBlock("Libraries", fromBuild.size),
                if (fromBuild.isEmpty() && unlisted.isEmpty())
                    CalloutBlock(
                        "No library from the build files is imported here.",
                        detail = "Imports matched to the nearest build files.",
                    )
                else ListBlock(rows = fromBuild + unlisted),
            ),
        )
    }

    /** A build file asked about itself: what it declares and how the code below it uses that. */
    private suspend fun buildFile(path: String): List<Block> {
        // declarations returns exactly one read per path, so single() gets this file's read.
        val read = declarations(listOf(path)).single()
        val dir = path.substringBeforeLast('/', "")
        // A version catalog always counts as governing code, even when it declares nothing.
        val governsCode = read.dependencies.isNotEmpty() || path.endsWith("libs.versions.toml")
        if (!governsCode) {
            // Nothing declared here: look for the same kind of build file in the subprojects below.
            val name = path.substringAfterLast('/')
            // Any build.gradle* or settings.gradle* file looks for build.gradle files below,
            // compared on the part before the first dot: "build.gradle.kts" compares as "build"
            // and "pom.xml" as "pom".
            val kind = if (name.startsWith("build.gradle") || name.startsWith("settings.gradle")) "build.gradle" else name
            val tree = workspace.tree().files
            val below = tree.filter {
                // With an empty dir the prefix is "", so every matching build file in the tree
                // qualifies.
                it != path && it.startsWith(if (dir.isEmpty()) "" else "$dir/") &&
                    it.substringAfterLast('/').startsWith(kind.substringBefore('.'))
                    && BuildFiles.isBuildFile(it)
            }
            if (below.isNotEmpty()) {
                val reads = declarations(below)
                // The file's own read goes last so that its unread lines still appear, but usage
                // only counts the subprojects' dependencies.
                val children = reads + read
                val usage = usage(dir, reads.flatMap { it.dependencies })
                val blocks = declaredPage(children, usage)
                val gloss = CalloutBlock(
                    "Declared in ${below.size} ${if (below.size == 1) "subproject" else "subprojects"}, not in $name itself.",
                    detail = below.joinToString("\n"),
                )
                // The note goes right under the title.
                return listOf(blocks.first(), gloss) + blocks.drop(1)
            }
        }
        // Reached when the file declares something, or when no subproject build file was found.
        val usage = usage(dir, read.dependencies)
        return declaredPage(listOf(read), usage)
    }

    /** What a folder declares: its own build files, else the nearest governing ones, else the version catalogs. */
    suspend fun folder(folder: String): List<Block> {
        val tree = workspace.tree().files
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        // Only build files directly in the folder count here; catalogs are handled separately
        // below.
        val buildFiles = tree.filter {
            BuildFiles.isBuildFile(it) && it.substringBeforeLast('/', "") == folder && !it.endsWith("libs.versions.toml")
        }.ifEmpty {
            // The deepest directory among the governing build files.
            BuildFiles.governing(folder, tree).filterNot { it.endsWith("libs.versions.toml") }
                .groupBy { it.substringBeforeLast('/', "") }.maxByOrNull { it.key.length }?.value.orEmpty()
        }
        // When no ordinary build file applies, every version catalog in the tree is read instead.
        val reads = declarations(buildFiles.ifEmpty { tree.filter { it.endsWith("libs.versions.toml") } })
        val usage = usage(folder, reads.flatMap { it.dependencies }, prefix)
        return declaredPage(reads, usage)
    }

    private suspend fun declaredPage(reads: List<BuildFileRead>, usage: Usage): List<Block> {
        // Deduplicating on key and scope keeps a library that is declared in two scopes under both
        // headings, while page counts each key once.
        val deps = reads.flatMap { it.dependencies }.distinctBy { "${it.key}|${it.scope}" }
        // An empty scope is shown as "dependencies", and sections are ordered by the total file
        // uses of their libraries.
        val libraries = deps.groupBy { it.scope.ifEmpty { "dependencies" } }.entries
            .sortedByDescending { (_, d) -> d.sumOf { usage.files[it.key] ?: 0 } }
        val blocks = buildList {
            libraries.forEach { (label, scoped) ->
                add(HeadingBlock(label, scoped.size))
                add(
                    ListBlock(
                        scoped.sortedWith(compareByDescending<Dependency> { usage.files[it.key] ?: 0 }.thenBy { it.key })
                            .map { d ->
                                val uses = usage.files[d.key] ?: 0
                                // The flag needs at least one scanned file, so a folder with no
                                // code does not mark every library unused.
                                row(d, detail = d.version ?: "no version", uses = uses,
                                    flag = if (uses == 0 && usage.read > 0) "not imported in code" else null)
                            },
                    ),
                )
            }
            if (deps.isEmpty())
                add(
                    CalloutBlock(
                        "No dependency declared in ${reads.joinToString { it.path.substringAfterLast('/') }.ifEmpty { "a build file here" }}.",
                    ),
                )
            // Lines a build file has that were not read as a library; the detail lists them.
            reads.filter { it.unread.isNotEmpty() }.forEach { r ->
                add(
                    CalloutBlock(
                        "${r.unread.size} ${if (r.unread.size == 1) "line" else "lines"} of ${r.path.substringAfterLast('/')} not read as a library.",
                        detail = r.unread.joinToString("\n"),
                    ),
                )
            }
            // The counts only cover the files that were scanned.
            if (usage.partial)
                add(CalloutBlock("Imports counted in the first ${usage.read} code files, by path."))
        }
        // The links come from the scanned files' dominant language and the declared dependencies,
        // not from any single file.
        val links = learnRows(LearnMore.links(usage.language, deps))
        return page(deps.distinctBy { it.key }.size, links, blocks, true)
    }

    /**
     * The heading count is libraries plus links, with a subtitle such as "3 libraries · 1 link",
     * or "nothing found" when both are zero.
     */
    private fun page(libraries: Int, learn: List<ListRow>, libraryBlocks: List<Block>, buildFile: Boolean = false): List<Block> {
        return buildList {
            add(
                HeadingBlock(
                    "References",
                    libraries + learn.size,
                    listOfNotNull(
                        if (libraries > 0) "$libraries ${if (libraries == 1) "library" else "libraries"}" else null,
                        if (learn.isNotEmpty()) "${learn.size} ${if (learn.size == 1) "link" else "links"}" else null,
                    ).joinToString(" · ").ifEmpty { "nothing found" },
                ),
            )
            // declaredPage passes true to get its own "Libraries" heading; file() builds its own
            // heading.
            if (buildFile) add(HeadingBlock("Libraries", libraries))
            addAll(libraryBlocks)
            addAll(listOf(
                HeadingBlock("Learn more", learn.size),
                if (learn.isEmpty()) CalloutBlock("No docs in the app's catalog for this.")
                else ListBlock(rows = learn),
            ))
        }
    }

    /** One library row: its description, how many files import it and an optional flag. */
    internal suspend fun row(
        dep: Dependency,
        detail: String,
        uses: Int,
        flag: String?,
    ): ListRow {
        // An injected KeptDescriptions is preferred; otherwise descriptions come from
        // LibraryDescriptions rooted at the user's home, read on the IO dispatcher so that
        // cancellation can interrupt it.
        val what = if (descriptions != null) {
            descriptions.of(workspace.root, dep)
        } else {
            runInterruptible(Dispatchers.IO) {
                LibraryDescriptions(Path.of(System.getProperty("user.home")), workspace.root).of(dep)
            }
        }
        // The tag appears only for a positive count, meta becomes "unused" when flagged, and
        // sequence is null when there is neither a description nor a flag.
        return ListRow(
            label = dep.label,
            detail = detail,
            kind = "library",
            tag = uses.takeIf { it > 0 }?.toString(),
            meta = if (flag != null) "unused" else dep.registryName,
            href = "lib:${dep.ecosystem}:${dep.name}",
            url = dep.registry,
            sequence = listOfNotNull(what, flag).joinToString(" · ").takeIf { it.isNotEmpty() },
        )
    }

    /** Links for this file: from its findings, the features it uses and its libraries; the language's docs if none. */
    private suspend fun learn(f: MapFile, libraries: List<Dependency>): List<ListRow> {
        // A null result from built leaves no findings and no feature links.
        val read = built(f)
        val findings = read?.findings.orEmpty()
        val fromFindings = findings.flatMap { BuiltInspector.linkRows(it, TopicLinks.TOPICS[it.topic.id].orEmpty()) }
        val fromFile = read?.let { TopicLinks.features(it.imports, it.identifiers) }.orEmpty()
            .map {
                ListRow(it.title, it.site, kind = "link", href = "link:${it.url}", url = it.url,
                    sequence = "for: what this file uses of the library")
            }
        val fromLibraries = libraries.mapNotNull { dep ->
            LearnMore.library(dep)?.let {
                ListRow(it.title, it.site, kind = "link", href = "link:${it.url}", url = it.url,
                    sequence = "for: ${dep.label}")
            }
        }
        // Deduplicating by href keeps the first row, so links from findings win over feature
        // links, and feature links over library links.
        val specific = (fromFindings + fromFile + fromLibraries).distinctBy { it.href }
        // The language's general docs appear only when nothing more specific was found.
        return specific.ifEmpty { learnRows(LearnMore.language(f.language)) }
    }

    private fun learnRows(links: List<LearnLink>): List<ListRow> =
        links.map { ListRow(it.title, it.site, kind = "link", href = "link:${it.url}", url = it.url) }

    /**
     * What the code under [prefix] imports. Counts files, not occurrences — one
     * file with fifty logger calls must not drown a library three files use.
     */
    private suspend fun usage(
        dir: String,
        deps: List<Dependency>,
        prefix: String = if (dir.isEmpty()) "" else "$dir/",
    ): Usage {
        // Sorting by path makes the capped set deterministic across calls.
        val code = map.files.values
            .filter { f ->
                f.path.startsWith(prefix) && f.language != null &&
                    (f.category == "code" || f.category == "test")
            }
            .sortedBy { it.path }
        val scanned = code.take(MAX_FILES)
        val matcher = LibraryMatcher(deps)
        // The closure yields one import list per scanned file, in the same order, which the zip
        // below relies on.
        val fileImports = coroutineScope(ReferencesInspectorUsageImportedClosure(scanned, this))
        val counts = scanned.zip(fileImports).flatMap { (f, imports) ->
            imports.mapNotNull { matcher.match(f.language, it)?.key }.distinct() // once per file
        }.groupingBy { it }.eachCount()
        // The language with the most lines of code among the scanned files.
        val language = scanned.groupBy { it.language }.maxByOrNull { (_, files) -> files.sumOf { it.lines } }?.key
        // partial is true only when more code files matched than MAX_FILES allowed.
        return Usage(counts, scanned.size, code.size > scanned.size, language)
    }

    private data class Usage(val files: Map<String, Int>, val read: Int, val partial: Boolean, val language: String?)

    private suspend fun declarations(paths: List<String>): List<BuildFileRead> {
        /**
         * Every catalog in the tree is merged; toMap keeps the last value for a repeated alias.
         */
        val catalog = workspace.tree().files.filter { it.endsWith("libs.versions.toml") }
            .flatMap { c -> BuildFiles.versionCatalogOrEmpty(c, text(c)).entries.map { it.key to it.value } }.toMap()
        return paths.map { BuildFiles.parse(it, text(it), catalog) }
    }

    /**
     * The package an import outside the project belongs to, or null when it is
     * the platform's own or, for JVM languages, defined in the workspace.
     */
    private suspend fun external(language: String?, s: String): String? = when (language) {
        // Go keeps the whole path only when its first segment has a dot: "github.com/a/b" is kept
        // and "fmt" gives null. JS: "@scope/pkg/sub" gives "@scope/pkg" and "lodash/fp" gives
        // "lodash".
        null -> null
        "go" -> s.takeIf { s.substringBefore('/').contains('.') }
        "svelte", "typescript", "tsx", "vue", "javascript" ->
            if (s.startsWith("node:") || s in NODE) null
            else if (s.startsWith("@")) s.split('/').take(2).joinToString("/") else s.substringBefore('/')

        "groovy", "kotlin", "java", "scala" -> {
            // Other imports are cut to three segments, so "com.example.lib.Foo" gives
            // "com.example.lib", unless the workspace defines "Foo".
            val own = listOf("java.", "javax.", "kotlin.", "kotlinx.android", "jdk.", "sun.", "android.")
                .any { s.startsWith(it) }
            // A class defined in the workspace is the project's own.
            if (own) null else s.split('.').take(3).joinToString(".").takeIf {
                workspace.definitions(s.substringAfterLast('.'), null).isEmpty()
            }
        }
        else -> null
    }

    /** The file's text, or empty when it can't be read. */
    internal suspend fun text(path: String): String =
        try {
            // A cancellation is rethrown so that coroutine cancellation still propagates, while
            // any other failure yields "", which parses as an empty file.
            workspace.file(path).toString(Charsets.UTF_8)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ""
        }

    companion object {
        /**
         * Caps how many code files usage scans per page.
         */
        private const val MAX_FILES = 400

        // Node's built-in modules.
        private val NODE =
            setOf(
                "fs", "path", "os", "http", "https", "url", "crypto", "child_process",
                "util", "events", "stream", "zlib", "assert", "buffer", "process",
                "net", "tls", "readline", "worker_threads",
            )
    }
}
