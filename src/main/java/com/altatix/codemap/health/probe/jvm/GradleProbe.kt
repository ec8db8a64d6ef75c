package com.altatix.codemap.health.probe.jvm

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleVersionCatalog

/**
 * Looks in the build before any source file: the build scripts along the project and the
 * convention plugins under the usual build-logic folders.
 *
 * Plugins are matched by id, directly or through catalog aliases. Dependencies are matched by
 * their `group:artifact` coordinate, written raw or through a `libs.versions.toml` accessor, and
 * the evidence names the configuration they were added to.
 */
internal data class GradleProbe(
    /** Plugin ids, matched directly or through `alias(libs.plugins.x)` references. */
    val plugins: Set<String> = emptySet(),
    /** Module or group prefixes matched against any dependency coordinate. */
    val libraries: Set<String> = emptySet(),
    override val looksFor: String,
) : Probe {

    override fun find(at: ProjectFiles): HealthEvidence? {
        // The standard location wins; otherwise the first file with that name anywhere in the
        // listing is used.
        val catalogPath =
            "gradle/libs.versions.toml".takeIf { at.folder.has(it) }
                ?: at.folder.files.firstOrNull { FileNames.name(it) == CATALOG }
        val catalog = catalogPath?.let { at.folder.text(it) } ?: ""

        // Without a catalog, aliases and accessors resolve to nothing, and only raw ids and
        // coordinates can match.
        val aliases = if (catalog.isEmpty()) emptyMap() else GradleVersionCatalog.plugins(catalog)
        val coordinates = if (catalog.isEmpty()) emptyMap() else libraries(catalog)

        // Files go in `scripts` order and the first hit returns, so root scripts win over
        // convention scripts, and within a file plugins win over dependencies.
        for (file in scripts(at)) {
            // A script that fails to parse is skipped rather than failing the whole probe.
            val script = runCatching { GradleScripts.parse(file, at.folder.text(file)) }.getOrNull() ?: continue

            for (id in plugins) {
                val plugin = script.plugin(id, aliases)
                if (plugin != null) return HealthEvidence(file, plugin.line, "applies `$id`")
            }
            for (plugin in script.plugins + script.forChildren) {
                // An alias missing from the catalog becomes null and fails the membership check
                // below.
                val id = if (plugin.alias) aliases[plugin.id] else plugin.id
                if (id !in plugins) continue
                return HealthEvidence(file, plugin.line, "applies `${id ?: plugin.id}`")
            }

            for (dependency in script.dependencies + script.childDependencies) {
                // Catalog accessors resolve through the catalog, with the `libs.` prefix dropped.
                val coordinate = dependency.coordinate
                    ?: (dependency.accessor ?: dependency.unread?.let { accessor(it) })
                        ?.let { coordinates[it.substringAfter('.')] }
                    ?: continue
                // This is a plain string prefix, so `org.jetbrains` also matches
                // `org.jetbrains.kotlin:stdlib`.
                if (libraries.any { coordinate.startsWith(it) }) {
                    return HealthEvidence(file, dependency.line, "`${dependency.configuration}` `$coordinate`")
                }
            }
        }
        return null
    }

    override fun looked(at: ProjectFiles): List<String> = scripts(at).ifEmpty {
        // Nothing to look through is itself the answer — say where we expected to.
        at.chain.take(2).map { it.ifEmpty { "." } }
    }

    companion object {
        private const val CATALOG = "libs.versions.toml"
        private val CONVENTIONS =
            listOf("buildSrc/", "build-logic/", "gradle/plugins/", "conventions/")

        /** Root build scripts first, then first-party convention scripts (never `build/`, never `kt`). */
        fun scripts(at: ProjectFiles): List<String> {
            val root = at.alongWhere { it.endsWith(".gradle.kts") || it.endsWith(".gradle") }
            val convention = at.folder.files.filter { file ->
                CONVENTIONS.any { file.startsWith(it) || file.contains("/$it") } &&
                    (file.endsWith(".gradle.kts") || file.endsWith(".gradle")) &&
                    !file.contains("/build/")
            }
            return root + convention
        }

        /**
         * Catalog library aliases keyed the way scripts write them (`-` and `_` as `.`), mapped to
         * the library's `group:artifact`.
         */
        fun libraries(catalog: String): Map<String, String> =
            GradleVersionCatalog.librariesOrEmpty(catalog).entries.associate { (alias, library) ->
                alias.replace('-', '.').replace('_', '.') to library.module
            }

        /** The computed accessor an expression is written through, unwrapped of `(...)` and `platform(...)`. */
        fun accessor(written: String): String? {
            var value = written.trim()
            while (value.contains('(') && value.endsWith(")")) {
                // Peels one call per pass, from the first `(` to the final `)`, so
                // `platform(libs.foo.bom)` becomes `libs.foo.bom`.
                value = value.substring(value.indexOf('(') + 1, value.length - 1).trim()
            }
            // Requires a dot and only letters, digits, dots or underscores, so quoted coordinates
            // like `"g:a:1"` and bare names yield null.
            return value.takeIf { '.' in it && it.all { c -> c.isLetterOrDigit() || c == '.' || c == '_' } }
        }
    }

    object Kind : ProbeKind {
        override val id = "gradle"

        override fun read(spec: ProbeSpec): Probe = GradleProbe(
            plugins = spec.strings("plugins").toSet(),
            libraries = spec.strings("libraries").toSet(),
            looksFor = spec.required("looksFor"),
        )
    }
}
