package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.DependencyGroup
import com.altatix.client.fileview.DependencyItem
import com.altatix.client.fileview.DependencyPicture
import com.altatix.codemap.fileview.CodeUses
import com.altatix.codemap.inspect.references.BuildFiles
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.projectmodel.gradle.GradleScripts

/**
 * The manifest of a build. Each dependency lists under its scope with
 * the version it asks for and, where its ecosystem has an import trace,
 * the code that uses it.
 */
class BuildManifest(
    private val folder: OpenFolder,
    private val uses: CodeUses,
) : ManifestFormat {
    /**
     * Every path is taken; a name not known to ecosystemOf is labelled `manifest`.
     */
    override fun reads(path: String): Boolean = true

    override fun read(path: String, text: String): DependencyPicture {
        // Only the first version catalog in the folder is used; with none, the build file is
        // parsed against an empty catalog.
        val catalog = folder.files
            .firstOrNull { it.endsWith("libs.versions.toml") }
            ?.let { BuildFiles.versionCatalogOrEmpty(it, folder.text(it)) }
            .orEmpty()
        val facts = BuildFiles.parse(path, text, catalog)
        // Honest empty: when the file entire could not be read and names nothing,
        // the picture says nothing rather than a broken row in the open.
        if (facts.dependencies.isEmpty() &&
            facts.unread.any { it.startsWith("The file could not be read") }
        ) {
            // Unreadable only when nothing was read and an unread note has this prefix; one read
            // dependency keeps the full picture.
            return DependencyPicture(ecosystemOf(path), emptyList(), readable = false)
        }
        val lines = text.lines()
        // Counts traced dependencies only, across all groups, since `&&` skips the increment when
        // trace is null. With the post-increment, a cap of 200 searches the 200th and skips the
        // 201st.
        var searched = 0
        // A dependency with no scope lists under "dependencies"; groups keep the order their
        // scopes first appear in.
        val dependencies = facts.dependencies
            .groupBy { it.scope.ifEmpty { "dependencies" } }
            .map { (scope, items) ->
                DependencyGroup(
                    label = scope,
                    items = items.map { dependency ->
                        val trace = ImportTrace.of(dependency.ecosystem)
                        // Only the first 200 traced dependencies are searched for code.
                        val code = if (trace != null && searched++ < ManifestFormat.SEARCHED)
                            trace.find(dependency.name, uses)
                        else emptyList()
                        DependencyItem(
                            // A Swift dependency shows under its label.
                            name = when (dependency.ecosystem) {
                                "swift" -> dependency.label ?: dependency.name
                                else -> dependency.name
                            },
                            line = dependency.line ?: 1,
                            version = dependency.version,
                            uses = code,
                            counted = trace?.counted ?: false,
                            registry = dependency.registry,
                        )
                    },
                )
            }
        // Gradle plugins are a declaration list of their own, not a
        // dependency.
        val plugins = when {
            // Matched on the whole path, so `build.gradle` and `build.gradle.kts` both qualify.
            path.contains(".gradle") -> GradleScripts.parse(path, text).plugins.map {
                // A catalog alias shows as written in the script, `libs.plugins.<id>`.
                DependencyItem(
                    name = if (it.alias) "libs.plugins.${it.id}" else it.id,
                    line = it.line,
                    counted = false,
                )
            }
            else -> emptyList()
        }
        val listed = plugins.takeIf { it.isNotEmpty() }
            ?.let { DependencyGroup("plugins", it) }
        // Plugins come first, then the scope groups, and the "not read" group always last.
        val groups = listOfNotNull(listed) + dependencies
        // A line the dependency walk reads no entry out of is told,
        // never silently dropped from the rows.
        val unread = facts.unread
        val unreadGroup = unread.takeIf { it.isNotEmpty() }?.let {
            // Located: each entry carries the line it is written on,
            // or the first line when it cannot be found.
            DependencyGroup(
                label = "not read",
                items = it.map {
                    DependencyItem(name = it, line = lineOf(lines, it), counted = false)
                },
            )
        }
        return DependencyPicture(
            manifest = ecosystemOf(path),
            groups = groups + listOfNotNull(unreadGroup),
        )
    }

    /**
     * The 1-based line an unread entry is written on, matched by its
     * trimmed text; the first line when no line matches.
     */
    private fun lineOf(lines: List<String>, written: String): Int {
        // The first match wins, so two identical unread entries both point at the earlier line.
        val at = lines.indexOfFirst { it.trim() == written.trim() }
        return if (at >= 0) at + 1 else 1
    }

    /** The label a manifest file is told by. */
    private fun ecosystemOf(path: String): String {
        val name = path.substringAfterLast('/')
        // Order matters: any name containing `gradle` wins before the exact names, so
        // `settings.gradle.kts` is gradle, and `requirements-dev.txt` is python.
        return when {
            name.contains("gradle") -> "gradle"
            name == "pom.xml" -> "maven"
            name == "go.mod" -> "go"
            name == "Cargo.toml" -> "cargo"
            name == "pyproject.toml" || name.startsWith("requirements") -> "python"
            name == "Gemfile" -> "ruby"
            name == "composer.json" -> "php"
            name.endsWith(".csproj") -> "dotnet"
            name == "pubspec.yaml" -> "dart"
            name == "Package.swift" -> "swift"
            else -> "manifest"
        }
    }
}
