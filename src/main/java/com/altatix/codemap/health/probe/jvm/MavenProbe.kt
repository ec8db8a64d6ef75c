package com.altatix.codemap.health.probe.jvm

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.projectmodel.maven.MavenPoms

/**
 * Finds a Maven plugin mentioned in the project's `pom.xml` files whose name starts with one
 * of the [artifacts].
 */
data class MavenProbe(
    val artifacts: Set<String>,
    override val looksFor: String,
) : Probe {
    override fun find(at: ProjectFiles): HealthEvidence? {
        // A file that cannot be read counts as missing rather than failing the run.
        val poms = MavenPoms { path -> runCatching { at.folder.text(path) }.getOrNull() }
        // The first pom with a matching plugin wins. Within it, the first mentioned plugin whose
        // name starts with any artifact is taken, so `maven-surefire` matches
        // `maven-surefire-plugin`.
        for (path in at.along(POM)) {
            val plugin =
                poms.pom(path)?.mentioned.orEmpty().firstOrNull { plugin ->
                    artifacts.any { plugin.name.startsWith(it) }
                } ?: continue
            return HealthEvidence(path, plugin.line ?: 1, "`${plugin.name}`")
        }
        return null
    }

    override fun looked(at: ProjectFiles): List<String> =
        at.along(POM).ifEmpty { listOf("${at.chain.first().ifEmpty { "." }}/$POM") }

    object Kind : ProbeKind {
        override val id = "maven"

        override fun read(spec: ProbeSpec): Probe =
            MavenProbe(spec.requiredStrings("artifacts").toSet(), spec.required("looksFor"))
    }

    private companion object {
        const val POM = "pom.xml"
    }
}
