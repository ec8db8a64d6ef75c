/*
 * Classifies a project by checking its marker files against one toolchain after another and
 * returning the first match. The checks run in a fixed order: Xcode or Apple app, Gradle, Maven,
 * npm, Go, Cargo, Python, Dart, Terraform, then Docker, with an empty archetype as the fallback.
 * Gradle projects also get plugin aliases from the nearest version catalog, plus plugins inherited
 * from root build scripts and from convention scripts under build-logic folders, followed a
 * bounded number of hops. The shared BuildFolder supplies the file listings, file text and parsed
 * scripts for every step.
 */
package com.altatix.codemap.overview.build

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.codemap.inspect.references.BuildFiles
import com.altatix.codemap.overview.Archetypes
import com.altatix.codemap.overview.parse.Dockerfiles
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleVersionCatalog

/** Runs the [Archetypes] classifiers using the build/toolchain context they need. */
class ProjectKinds(
    private val folder: BuildFolder,
    private val projectDirs: Set<String>,
) {
    /**
     * Precompiled convention scripts found under the build-logic folders, keyed by the
     * plugin id their file name declares.
     */
    private val conventions: Map<String, List<String>> by lazy {
        // Keeps only Gradle scripts under src/main/ inside one of CONVENTION_DIRS, matched as a
        // whole path segment; prepending "/" lets a folder at the start of the path match too. The
        // key strips ".kts" then ".gradle", so "build-logic/src/main/kotlin/my.java.gradle.kts"
        // becomes "my.java", and files sharing an id share one list.
        folder.files
            .filter { (it.endsWith(".gradle.kts") || it.endsWith(".gradle")) && CONVENTION_DIRS.any { d -> ("/$it").contains("/$d/") } && ("/$it").contains("/src/main/") }
            .groupBy { it.substringAfterLast('/').removeSuffix(".kts").removeSuffix(".gradle") }
    }

    /**
     * Order decides ties: a project with both build.gradle and package.json is classified by
     * Gradle, because that check returns first.
     */
    internal fun archetype(
        p: Project,
        group: String?,
    ): Archetypes.Archetype {
        val inDir = folder.inDir
        val names = p.markers.map { FileNames.name(it) }
        fun marker(test: (String) -> Boolean) = p.markers.firstOrNull { test(FileNames.name(it)) }

        // Names of the files listed directly under the project's folder; this is empty when the
        // folder has no entry.
        val inside = inDir[p.dir].orEmpty().map { FileNames.name(it) }.toSet()

        // An Xcode project or Apple app bundle marks a mobile app.
        (marker { it == "project.pbxproj" } ?: p.markers.firstOrNull { FileNames.isAppleApp(it) })?.let {
            return Archetypes.Archetype("mobile", true, "Xcode · Apple app", KnowledgeEvidence(it, 1, 1))
        }

        marker { it == "build.gradle" || it == "build.gradle.kts" }?.let { s ->
            return Archetypes.gradle(s, folder.text(s), pluginAliases(p, group), inherited(s, group))
        }
        marker { it == "pom.xml" }?.let { return Archetypes.maven(it, folder.text(it)) }
        marker { it == "package.json" }?.let { return Archetypes.node(it, folder.text(it), p.dir) }
        marker { it == "go.mod" }?.let { s ->
            val cmd = inside.contains("main.go") || inDir.keys.any { it.startsWith(p.dir.prefix() + "cmd/") }
            return Archetypes.Archetype(
                if (cmd) "server" else "library",
                cmd,
                if (cmd) "Go · program" else "Go · module",
                KnowledgeEvidence(s, 1, 1),
                !cmd,
            )
        }
        marker { it == "Cargo.toml" }?.let {
            // Cargo crates are treated as binaries only when a main.rs file is listed under src.
            val main = inDir["${p.dir.prefix()}src"].orEmpty().any { f -> f.endsWith("/main.rs") }
            return Archetypes.cargo(it, folder.text(it), main)
        }
        // Every pyproject.toml and requirements marker is read, not just the matched one; a file
        // that fails to parse contributes no dependencies, and names are lowercased before
        // classification.
        marker { it == "pyproject.toml" || (it.startsWith("requirements") && it.endsWith(".txt")) }?.let { s ->
            val deps =
                p.markers
                    .filter { it.endsWith("pyproject.toml") || FileNames.name(it).startsWith("requirements") }
                    .flatMap { runCatching { BuildFiles.read(it, folder.text(it)) }.getOrDefault(emptyList()) }
                    .map { it.name.lowercase() }
            return Archetypes.python(s, folder.text(s), deps, inside)
        }
        marker { it == "pubspec.yaml" }?.let { s ->
            val flutter =
                runCatching { BuildFiles.read(s, folder.text(s)) }.getOrDefault(emptyList())
                    .firstOrNull { it.name == "flutter" }
            // A bin folder directly under the project marks a Dart command-line program.
            val cli = inDir.keys.any { it == "${p.dir.prefix()}bin" }
            return when {
                flutter != null && folder.known.contains("${p.dir.prefix()}lib/main.dart") ->
                    Archetypes.Archetype(
                        "mobile",
                        true,
                        "Flutter · app",
                        KnowledgeEvidence(s, flutter.line ?: 1, flutter.line ?: 1, flutter.name),
                    )
                cli -> Archetypes.Archetype("cli", true, "Dart · program", KnowledgeEvidence(s, 1, 1))
                else -> Archetypes.Archetype("library", true, "Dart · package", KnowledgeEvidence(s, 1, 1))
            }
        }
        if (names.any { it.endsWith(".tf") }) {
            // The evidence is the first marker, which need not be the .tf file itself.
            return Archetypes.Archetype("infra", true, "Terraform", KnowledgeEvidence(p.markers.first(), 1, 1))
        }
        // Dockerfiles only classify non-root projects, since the empty dir is excluded.
        if (names.any { FileNames.isDockerfile(it) } && p.dir.isNotEmpty()) {
            // A Dockerfile whose build copies another *project's* output IS that
            // project's packaging — not a deployable here. Only then demote; an
            // image that just needs dependency dirs stays a server.
            val nested =
                p.markers
                    .flatMap { Dockerfiles.copied(folder.text(it)) }
                    .any { from -> projectDirs.any { d -> d.isNotEmpty() && d != p.dir && from.startsWith("$d/") } }
            if (nested) return Archetypes.Archetype(null, false, "Docker images", null)
            return Archetypes.Archetype("server", false, "Docker image", KnowledgeEvidence(p.markers.first(), 1, 1))
        }
        // Nothing matched: no kind and an empty label.
        return Archetypes.Archetype(null, false, "", null)
    }

    /** Whether this project's Gradle build applies the org.openapi.generator plugin. */
    fun generatesApi(
        p: Project,
        group: String?,
    ): Boolean {
        // Uses the first marker named build.gradle…; a project without one never reports API
        // generation.
        val s = p.markers.firstOrNull { it.substringAfterLast('/').startsWith("build.gradle") } ?: return false
        return folder.script(s).plugin("org.openapi.generator", pluginAliases(p, group)) != null
    }

    /** Plugin aliases from the first version catalog found in [p]'s dir, its group, or the root. */
    private fun pluginAliases(
        p: Project,
        group: String?,
    ): Map<String, String> {
        // Searched in order: project dir, group, then root. distinct drops repeats, such as when
        // the group equals the dir. The first catalog that exists wins, and with no catalog the
        // result is an empty map.
        val scope = listOfNotNull(p.dir, group, "").distinct()
        val toml =
            scope.firstNotNullOfOrNull { g -> "${g.prefix()}gradle/libs.versions.toml".takeIf { it in folder.known } }
        return toml?.let { GradleVersionCatalog.plugins(folder.text(it)) } ?: emptyMap()
    }

    /**
     * The plugins this project's build logic applies, resolved through the precompiled
     * convention plugins it points at.
     */
    private fun inherited(
        file: String,
        group: String?,
    ): List<Pair<String, GradlePlugin>> {
        val out = mutableListOf<Pair<String, GradlePlugin>>()

        // Root-project build logic applies to every subproject.
        for (root in listOfNotNull(group, "").distinct()) {
            for (name in listOf("build.gradle.kts", "build.gradle")) {
                val r = "${root.prefix()}$name"
                if (r == file || r !in folder.known) continue
                folder.script(r).forChildren.forEach { out += r to it }
            }
        }

        // Alias plugins are left out because they name catalog entries rather than convention ids.
        var frontier =
            folder
                .script(file)
                .plugins
                .filterNot { it.alias }
                .map { it.id }
        // Each hop swaps the frontier for the non-alias ids applied by the matching convention
        // scripts, while every plugin, aliases included, is recorded with its script path. Ids
        // without a convention script drop out, and the depth cap ends cycles.
        for (depth in 0 until CONVENTION_DEPTH) {
            frontier =
                frontier.flatMap { id ->
                    conventions[id].orEmpty().flatMap { path ->
                        val s = folder.script(path)
                        s.plugins.map { path to it }.also { out += it }.filterNot { it.second.alias }.map { it.second.id }
                    }
                }
        }
        return out
    }

    private companion object {
        val CONVENTION_DIRS = setOf("buildSrc", "build-logic", "build-conventions", "convention-plugins")

        /** How many hops through convention plugins [inherited] follows. */
        const val CONVENTION_DEPTH = 3
    }
}
