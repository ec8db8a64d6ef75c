/*
 * Finds build files by file name and lists the ones that govern a folder. It reads each file with
 * one reader per format into Dependency rows: ecosystem, id, optional version, scope and 1-based
 * line. Gradle scripts resolve libs. accessors through a map from versionCatalogOrEmpty, so the
 * catalog has to be read before the scripts that use it. Any exception inside a reader is caught
 * and becomes a single unread message with no dependencies, so one broken file does not stop the
 * caller.
 */
package com.altatix.codemap.inspect.references

import com.altatix.codemap.overview.parse.YamlTree
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.go.GoMod
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleVersionCatalog
import com.altatix.projectmodel.maven.MavenPoms
import com.altatix.projectmodel.python.Requirements

/**
 * Reads the dependencies a build file declares: Gradle scripts and version catalogs, Maven POMs,
 * package.json, Python (pyproject, requirements), Cargo, Go modules, pub, SwiftPM, Bundler,
 * Composer and NuGet project files.
 */
object BuildFiles {
    /**
     * These names must match exactly; .csproj files and requirements*.txt files are matched by
     * pattern in isBuildFile.
     */
    private val NAMES = setOf(
        "package.json", "pom.xml", "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts",
        "libs.versions.toml", "go.mod", "Cargo.toml", "pyproject.toml", "Gemfile", "composer.json", "pubspec.yaml", "Package.swift",
    )
    private val NPM_GROUPS = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")
    private val CARGO_TABLES = setOf("dependencies", "dev-dependencies", "build-dependencies")
    /**
     * Group 1 is the gem name and group 2 is the first quoted argument after it, taken as the
     * version. For example, gem "rails", "~> 7.0" gives rails and ~> 7.0. With no second argument,
     * group 2 is empty and the version becomes null.
     */
    private val GEM = Regex("""^\s*gem\s+['"]([^'"]+)['"](?:\s*,\s*['"]([^'"]+)['"])?""")
    /**
     * Group 1 is the url and group 2 is the next quoted string inside the same parentheses, taken
     * as the version. For example, .package(url: "x", from: "1.2.0") gives x and 1.2.0.
     */
    private val SWIFT_PACKAGE = Regex("""\.package\s*\((?:[^)]*?name:\s*"[^"]*"\s*,)?[^)]*?url:\s*"([^"]+)"(?:[^)]*?"([^"]+)")?""")
    /**
     * A version is captured only when Version follows Include directly in the same tag.
     */
    private val NUGET = Regex("""<PackageReference\s+Include="([^"]+)"(?:\s+Version="([^"]+)")?""")
    private val QUOTED = Regex("\"([^\"]+)\"")
    /**
     * This is used for inline tables only, where the version sits among other keys.
     */
    private val CARGO_VERSION = Regex("version\\s*=\\s*\"([^\"]+)\"")

    fun isBuildFile(path: String): Boolean {
        val name = path.substringAfterLast('/')
        return name in NAMES || name.endsWith(".csproj") || (name.startsWith("requirements") && name.endsWith(".txt"))
    }

    /** The build files of [dir] and of each folder above it, the nearest first. */
    fun governing(dir: String, tree: List<String>): List<String> {
        // The folder and each folder above it, ending at the root as "". For example, "a/b" gives
        // "a/b", "a", "".
        val chain = generateSequence(dir) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }.toList()
        // Files are grouped by their folder, with root files under "". Within one folder they keep
        // the order of [tree].
        return tree.filter { isBuildFile(it) }.groupBy { it.substringBeforeLast('/', "") }
            .let { byDir -> chain.flatMap { byDir[it].orEmpty() } }
    }

    /** A Gradle version catalog's libraries: accessor (`spring.boot.starter`) to `group:name`; empty when unreadable. */
    fun versionCatalogOrEmpty(path: String, text: String): Map<String, String> =
        GradleVersionCatalog.librariesOrEmpty(text).entries.associate { (alias, library) -> accessor(alias) to library.module }

    /**
     * No catalog is given here, so libs. accessors in Gradle scripts end up in unread.
     */
    fun read(path: String, text: String): List<Dependency> = parse(path, text, emptyMap()).dependencies

    /** The dependencies [path] declares, with [catalog] resolving `libs.` accessors; what could not be read goes to `unread`. */
    fun parse(path: String, text: String, catalog: Map<String, String>): BuildFileRead {
        val name = path.substringAfterLast('/')
        val lines = text.lines()
        val unread = mutableListOf<String>()
        // Gives the first line containing the text, 1-based, or null. It can pick an earlier line
        // that merely contains the same text.
        fun lineOf(written: String): Int? = lines.indexOfFirst { written in it }.takeIf { it >= 0 }?.plus(1)
        // A blank version becomes null.
        fun dep(ecosystem: String, id: String, version: String?, scope: String = "", line: Int? = lineOf(id)) =
            Dependency(ecosystem, id, version?.takeIf { it.isNotBlank() }, path, scope, line)
        val deps = runCatching {
            when {
                name == "package.json" || name == "composer.json" -> {
                    // The JSON is read with YamlTree and must be a mapping at the top level.
                    val root = YamlTree.read(text)?.takeIf { it.mapping } ?: error("not a JSON object")
                    val groups = if (name == "package.json") NPM_GROUPS else listOf("require", "require-dev")
                    groups.flatMap { group ->
                        root[group]?.children.orEmpty().mapNotNull { d ->
                            val id = d.key?.takeUnless { name == "composer.json" && (it == "php" || it.startsWith("ext-")) }
                            id?.let { dep(if (name == "package.json") "npm" else "composer", it, d.text, group, d.line) }
                        }
                    }
                }
                name == "pubspec.yaml" -> {
                    val root = YamlTree.read(text) ?: error("not YAML")
                    listOf("dependencies", "dev_dependencies").flatMap { group ->
                        root[group]?.children.orEmpty().mapNotNull { d -> d.key?.let { dep("pub", it, d.value, group, d.line) } }
                    }
                }
                name.startsWith("build.gradle") || name.startsWith("settings.gradle") -> {
                    val script = GradleScripts.parse(path, text)
                    (script.dependencies + script.childDependencies).mapNotNull { d ->
                        val coordinate = d.coordinate ?: d.accessor?.let { catalog[it.removePrefix("libs.")] }
                        if (coordinate == null) {
                            // A subproject is not a library.
                            (d.unread ?: d.accessor)?.takeUnless { it.startsWith("project(") }?.let { unread += it }
                            return@mapNotNull null
                        }
                        // For example, "org.x:core:1.2" gives id org.x:core and version 1.2. A
                        // two-part coordinate has a null version.
                        val parts = coordinate.split(':')
                        dep("maven", parts.take(2).joinToString(":"), parts.getOrNull(2), d.configuration, d.line)
                    }
                }
                // Catalog entries carry no version, and their line is the first line that contains
                // the alias.
                name == "libs.versions.toml" -> GradleVersionCatalog.librariesOrEmpty(text).map { (alias, library) ->
                    dep("maven", library.module, null, "libraries", lineOf(alias))
                }
                // The project's own dependencies: a plugin's are not, and <dependencyManagement> only pins versions.
                name == "pom.xml" -> (MavenPoms { text }.pom(path) ?: error("not XML")).dependencies.map { d ->
                    dep("maven", d.name, d.version, d.scope.orEmpty(), d.line)
                }
                // In each require line, the first word is the module and the second is the
                // version.
                name == "go.mod" -> GoMod(text).all("require").mapNotNull { d ->
                    d.words.firstOrNull()?.let { dep("go", it, d.words.getOrNull(1), "require", d.line) }
                }
                name == "Cargo.toml" -> {
                    val tree = TomlTree.parse(text) ?: error("not TOML")
                    tree.entries.mapNotNull { e ->
                        val (crate, version) = when {
                            // This is a key under a dependencies table. serde = "1.0" takes the
                            // quoted text, and serde = { version = "1.0" } uses CARGO_VERSION. A
                            // dotted key such as serde.workspace gets a null version.
                            e.table.lastOrNull() in CARGO_TABLES -> e.key.first() to
                                (if ('{' in e.value) CARGO_VERSION else QUOTED).find(e.value)?.groupValues?.get(1)?.takeIf { e.key.size == 1 }
                            // This is the [dependencies.serde] table form, where only its version
                            // key gives a row, named after the table.
                            e.table.size >= 2 && e.table[e.table.size - 2] in CARGO_TABLES && e.key == listOf("version") ->
                                e.table.last() to QUOTED.find(e.value)?.groupValues?.get(1)
                            else -> return@mapNotNull null
                        }
                        // The scope is the last dependencies-like table name; for example,
                        // [target.x.dev-dependencies] gives dev-dependencies.
                        val scope = e.table.last { it in CARGO_TABLES }
                        dep("cargo", crate, version, scope, e.line)
                    }.distinctBy { it.name to it.scope }
                }
                name == "pyproject.toml" -> {
                    val tree = TomlTree.parse(text) ?: error("not TOML")
                    tree.entries.flatMap { e ->
                        val table = e.table.joinToString(".")
                        val key = e.key.joinToString(".")
                        when {
                            (table == "project" && key == "dependencies") || table == "project.optional-dependencies" || table == "dependency-groups" ->
                                QUOTED.findAll(e.value).mapNotNull { Requirements.of(it.groupValues[1]) }
                                    .map { r -> dep("pypi", r.name, null, if (table == "project") "dependencies" else "$table.$key", lineOf("\"${r.name}")) }.toList()
                            // The python entry is the interpreter, not a package. The scope is the
                            // last table segment, and the version is the first quoted string in
                            // the value.
                            table.startsWith("tool.poetry") && table.endsWith("dependencies") && key != "python" ->
                                listOf(dep("pypi", e.key.first(), QUOTED.find(e.value)?.groupValues?.get(1), table.substringAfterLast('.'), e.line))
                            else -> emptyList()
                        }
                    }
                }
                // The version is rebuilt from the raw line. For example, requests>=2.0 ;
                // python_version<"3.8" loses the comment, then the name, then the marker, leaving
                // >=2.0.
                name.startsWith("requirements") -> Requirements.parse(text).map { r ->
                    dep("pypi", r.name, lines.getOrNull(r.line - 1)?.substringBefore('#')?.trim()?.drop(r.name.length)?.substringBefore(';')?.trim(), "requirements", r.line)
                }
                // The line number is the index plus 1.
                name == "Gemfile" -> lines.mapIndexedNotNull { i, l -> GEM.find(l)?.let { dep("gem", it.groupValues[1], it.groupValues[2], "", i + 1) } }
                // The line is the count of newlines before the match, plus 1.
                name == "Package.swift" -> SWIFT_PACKAGE.findAll(text).map { m ->
                    dep("swift", m.groupValues[1], m.groupValues[2], "dependencies", text.substring(0, m.range.first).count { it == '\n' } + 1)
                }.toList()
                name.endsWith(".csproj") -> NUGET.findAll(text).map { m ->
                    dep("nuget", m.groupValues[1], m.groupValues[2], "PackageReference", text.substring(0, m.range.first).count { it == '\n' } + 1)
                }.toList()
                else -> emptyList()
            }
        }.getOrElse {
            // One message stands for the whole file; any dependencies read before the failure are
            // dropped.
            unread += "The file could not be read: ${it.message}"
            emptyList()
        }
        return BuildFileRead(path, deps, unread)
    }

    /** A catalog alias as Gradle's accessor writes it: `spring-boot_starter` is `spring.boot.starter`. */
    private fun accessor(alias: String): String = alias.replace('-', '.').replace('_', '.')
}
