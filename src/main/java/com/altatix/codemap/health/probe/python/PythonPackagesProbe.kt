package com.altatix.codemap.health.probe.python

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.projectmodel.python.Requirements
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Finds a Python dependency in the project.
 *
 * Python projects declare their dependencies two ways: a `pyproject.toml` (PEP 508 strings) or `requirements*.txt`
 * files. This search covers both. A package name, never a case: `Django`, `django>=5`, and `django[argon2]` are all
 * one package.
 *
 * @property names the packages to look for, in lowercase
 * @property looksFor the credited scope; defaults to the listed packages joined with "or"
 */
data class PythonPackagesProbe(
    val names: List<String>,
    override val looksFor: String = names.joinToString(separator = " or ") { "`$it`" } + " in the project's dependencies",
) : Probe {

    // Candidates are pyproject.toml first, then requirements*.txt files. The first file that holds
    // any listed package wins, and it is null when none does.
    override fun find(at: ProjectFiles): HealthEvidence? =
      (at.along("pyproject.toml") + at.alongWhere { it.startsWith("requirements") && it.endsWith(".txt") })
        .firstNotNullOfOrNull { file ->
          if (file.endsWith(".toml")) {
            val lines = at.folder.lines(file)
            // pyproject lists dependencies across several sections; match by package name
            pyprojectNames(at.folder.text(file)).firstOrNull { it in names }?.let { name ->
              // the line that declares the package as a PEP 508 string; no line when none does
              val line = lines.indexOfFirst { written ->
                Requirements.of(written.trim().trim(',').removeSurrounding("\"").removeSurrounding("'"))
                  ?.let { requirement(it.name) } == name
              } + 1
              HealthEvidence(file = file, line = line.takeIf { it > 0 }, text = "`$name`")
            }
          } else {
            // Here the line number comes from the requirements parser itself.
            Requirements.parse(at.folder.text(file))
              .firstOrNull { requirement(it.name) in names }
              ?.let { required ->
                HealthEvidence(file = file, line = required.line, text = "`${requirement(required.name)}`")
              }
          }
        }

    object Kind : ProbeKind {
        override val id = "python-packages"

        /**
         * The looksFor text from the spec replaces the default only when the spec supplies one.
         */
        override fun read(spec: ProbeSpec): Probe =
          PythonPackagesProbe(names = spec.requiredStrings("names"))
            .let { probe -> spec.text("looksFor")?.let { looksFor -> probe.copy(looksFor = looksFor) } ?: probe }
    }

    private companion object {
        val TOML: TomlMapper = TomlMapper.builder().build()

        /** A declared dependency reduced to its bare, lowercase name — the one key the probe matches on. */
        fun requirement(written: String): String {
            // Text that does not parse as a requirement falls back to its trimmed self, so a bare
            // name still matches.
            val name = Requirements.of(written)?.name ?: written.trim()
            return name.lowercase()
        }

        /**
         * Every declared dependency name in the manifest — across all the places Python puts them: PEP 621, optional
         * dependency groups, PEP 735 dependency groups, `uv` dev dependencies, and Poetry's whole dependency tree.
         * Empty when the manifest does not parse, so one bad file is simply not trusted rather than failing the whole
         * check.
         */
        fun pyprojectNames(text: String): List<String> {
            // A manifest that fails to parse gives no names, so the search moves on to the next
            // file.
            val root = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyList()

            // Entries that give no string are dropped.
            fun strings(list: JsonNode): List<String> = list.values().mapNotNull { it.asString()?.let(::requirement) }

            // PEP 508 strings — PEP 621 dependencies, optional and PEP 735 dependency groups, and uv dev dependencies
            val pep508 = listOfNotNull(root.at("/project/dependencies")) +
              root.at("/project/optional-dependencies").values() +
              root.at("/dependency-groups").values() +
              listOfNotNull(root.at("/tool/uv/dev-dependencies"))

            // Poetry's own format stores names (and versions) as table keys, under the main list and under each group
            val poetry = listOf(root.at("/tool/poetry/dependencies"), root.at("/tool/poetry/dev-dependencies")) +
              root.at("/tool/poetry/group").values().map { it["dependencies"] }

            // Poetry keys are already bare names, so they are only lowercased. filterNotNull drops
            // a group with no dependencies table.
            return pep508.flatMap(::strings) +
              poetry.filterNotNull().flatMap { table -> table.propertyNames().map { it.lowercase() } }
        }
    }
}
