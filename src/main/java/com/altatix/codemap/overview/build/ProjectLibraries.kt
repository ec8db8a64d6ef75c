/*
 * Resolves which local projects a project depends on by following Gradle project references and
 * npm package names. npmPackages builds the package-name-to-directory map that libraries then uses
 * to turn npm dependency names into project directories.
 */
package com.altatix.codemap.overview.build

import com.altatix.client.Json

class ProjectLibraries(private val folder: BuildFolder) {

    /**
     * Files that fail to parse or lack a string name are skipped. If two projects declare the same
     * name, the later one wins in toMap.
     */
    fun npmPackages(projects: List<Project>): Map<String, String> = projects.flatMap { project ->
        project.markers.filter { it.endsWith("package.json") }.mapNotNull { marker ->
            val node = runCatching { Json.mapper.readTree(folder.text(marker)) }.getOrNull()
            node?.get("name")?.takeIf { it.isString }?.asString()?.let { it to project.dir }
        }
    }.toMap()

    fun libraries(p: Project, group: String?, npmNames: Map<String, String>): List<String> {
        val out = LinkedHashSet<String>()
        val gradle = p.markers.firstOrNull { it.substringAfterLast('/').startsWith("build.gradle") }
        if (gradle != null && group != null) {
            // Walk project dependencies breadth-first through the build scripts
            val queue = ArrayDeque(listOf(gradle))
            val seen = HashSet<String>()
            while (queue.isNotEmpty()) {
                val file = queue.removeFirst()
                // seen stops a script from being read twice, while out below stops a directory
                // from being queued twice.
                if (!seen.add(file)) continue
                for (path in folder.script(file).projects.mapNotNull { it.path }.distinct()) {
                    // A path such as :core:data becomes core/data, appended to the group's prefix.
                    val dir = group.prefix() + path.trim(':').replace(':', '/')
                    val build = listOf("build.gradle", "build.gradle.kts")
                        .map { dir.prefix() + it }
                        .firstOrNull { it in folder.known } ?: continue
                    if (out.add(dir)) queue.add(build)
                }
            }
        }
        val pkg = p.markers.firstOrNull { it.endsWith("package.json") }
        if (pkg != null) {
            // Walk local npm dependencies breadth-first through the package.json files
            val queue = ArrayDeque(listOf(pkg))
            val seen = HashSet<String>()
            while (queue.isNotEmpty()) {
                val file = queue.removeFirst()
                if (!seen.add(file)) continue
                val json = runCatching { Json.mapper.readTree(folder.text(file)) }.getOrNull() ?: continue
                val deps = listOf("dependencies", "devDependencies")
                    .flatMap { key -> json.get(key)?.propertyNames()?.toList() ?: emptyList() }
                for (dep in deps) {
                    // Only names published by a project in npmNames count, so external packages
                    // are ignored.
                    val dir = npmNames[dep] ?: continue
                    if (out.add(dir)) queue.add(dir.prefix() + "package.json")
                }
            }
        }
        // Gradle directories come first, then npm ones, each in breadth-first discovery order and
        // without duplicates.
        return out.toList()
    }
}
