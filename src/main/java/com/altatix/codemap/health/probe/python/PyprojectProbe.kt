package com.altatix.codemap.health.probe.python

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.projectmodel.TomlTree
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Finds a table in `pyproject.toml`, optionally requiring that a key within it holds a given value.
 */
data class PyprojectProbe(
    val table: List<String>,
    val key: String? = null,
    val value: String? = null,
    override val looksFor: String,
) : Probe {

    /**
     * The first pyproject.toml along the path that matches wins; later files are not read.
     */
    override fun find(at: ProjectFiles): HealthEvidence? = at.along(PYPROJECT).firstNotNullOfOrNull { file ->
        val text = at.folder.text(file)
        // A file that fails to parse is skipped, not treated as an error.
        val parsed = runCatching { TOML.readTree(text) }.getOrNull() ?: return@firstNotNullOfOrNull null
        // Walks the table path one key at a time; a missing step gives null and skips this file.
        // An empty path matches the whole document.
        val found = table.fold(parsed as JsonNode?) { node, key -> node?.get(key) } ?: return@firstNotNullOfOrNull null
        // A key without a value only has to be there.
        if (key != null && found.get(key)?.let { value == null || it.asString() == value } != true) return@firstNotNullOfOrNull null

        // Point at the table's header line, or else at the first entry under the table's path.
        val header = "[${table.joinToString(".")}]"
        val tree = TomlTree.parse(text)
        // Stays null when neither the header nor any entry under the path is found.
        val line = tree?.table(table)?.line
            ?: tree?.entries?.firstOrNull { it.path.take(table.size) == table }?.line

        // For table [tool, poetry] and key name with no value this gives `name` in
        // `[tool.poetry]`.
        val quote = if (key != null) "`$key${value?.let { " = $it" }.orEmpty()}` in `$header`" else "`$header`"
        HealthEvidence(file = file, line = line, text = quote)
    }

    override fun looked(at: ProjectFiles): List<String> {
        val files = at.along(PYPROJECT)
        // With no pyproject.toml found, report up to two chain entries, an empty one shown as ".".
        return files.ifEmpty { at.chain.take(2).map { it.ifEmpty { "." } } }
    }

    private companion object {
        const val PYPROJECT = "pyproject.toml"

        val TOML = TomlMapper.builder().build()
    }

    /** Kind id `pyproject`. Spec keys: `table` (required path), `key` and `value` (optional), `looksFor` (required). */
    object Kind : ProbeKind {
        override val id = "pyproject"
        override fun read(spec: ProbeSpec): Probe = PyprojectProbe(
            table = spec.requiredStrings("table"),
            key = spec.text("key"),
            value = spec.text("value"),
            looksFor = spec.required("looksFor"),
        )
    }
}
