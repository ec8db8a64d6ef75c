/*
 * Scans the folder's file paths for marker files and groups them into one Project per directory,
 * keyed in first-seen order. A first pass files build scripts, Xcode project files and Dockerfiles
 * under their directory. A second pass adds one Terraform file per top-level folder, and a last
 * pass gives Swift-only top-level folders an Apple app file. Each project's markers are then
 * ordered by markerOrder.
 */
package com.altatix.codemap.overview.build

import com.altatix.codemap.inspect.references.BuildFiles
import com.altatix.codemap.overview.parse.FileNames

class ProjectFinder(private val folder: BuildFolder) {

    fun find(): List<Project> {
        val files = folder.files
        val byDir = LinkedHashMap<String, MutableList<String>>()
        fun add(dir: String, path: String) = byDir.getOrPut(dir) { mutableListOf() }.add(path)
        // Root-level .tf files yield the empty directory, which also groups under the empty
        // top-level key below.
        val terraformDirs = files.filter { it.endsWith(".tf") }.map { it.substringBeforeLast('/', "") }.toSet()
        for (path in files) {
            val name = path.substringAfterLast('/')
            val dir = path.substringBeforeLast('/', "")
            when {
                BuildFiles.isBuildFile(path) && name != "libs.versions.toml" -> add(dir, path)
                // The project is the folder holding the .xcodeproj, so
                // ios/App.xcodeproj/project.pbxproj is filed under ios.
                name == "project.pbxproj" && dir.endsWith(".xcodeproj") -> add(dir.substringBeforeLast('/', ""), path)
                FileNames.isDockerfile(name) -> add(dir, path)
            }
        }
        // One Terraform marker per top-level folder that holds .tf files
        terraformDirs.groupBy { it.substringBefore('/') }.forEach { (top, dirs) ->
            add(top, files.first { it.endsWith(".tf") && it.substringBeforeLast('/', "") in dirs })
        }
        // Top-level folders without markers but with Swift sources fall back to an Apple app file
        files.filter { '/' in it }.groupBy { it.substringBefore('/') }.forEach { (top, paths) ->
            if (top !in byDir && paths.any { it.endsWith(".swift") }) {
                paths.firstOrNull { FileNames.isAppleApp(it) }?.let { add(top, it) }
            }
        }
        // sortedBy is stable, so markers of equal rank keep their discovery order.
        return byDir.map { (dir, markers) -> Project(dir, markers.sortedBy { markerOrder(it) }) }
    }

    private fun markerOrder(path: String): Int {
        val name = path.substringAfterLast('/')
        return when {
            name.startsWith("build.gradle") -> 0
            name == "package.json" -> 1
            name == "pyproject.toml" || name == "pubspec.yaml" -> 2
            name == "project.pbxproj" || FileNames.isAppleApp(path) -> 3
            name == "go.mod" || name == "Cargo.toml" || name == "Package.swift" || name == "pom.xml" -> 4
            name.startsWith("requirements") -> 5
            name.endsWith(".tf") -> 6
            // Settings scripts rank 8, after the catch-all 7, so they always sort last.
            name.startsWith("settings.gradle") -> 8
            else -> 7
        }
    }
}
