/*
 * Walks the Cargo.toml files that along yields and returns evidence from the first one that
 * declares a listed crate or sets the configured key, or null when none does. Each file is parsed
 * twice: the Jackson TOML tree drives the checks, while TomlTree supplies line numbers for the
 * evidence. Kind builds the probe from a ProbeSpec under the id cargo.
 */
package com.altatix.codemap.health.probe.rust

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.projectmodel.TomlTree
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Searches every `Cargo.toml` along the chain for one of [crates] in its dependency tables, or for
 * [key] in [table], given either directly or as an inline table's `level`, and when [value] is set
 * only if the given level equals it.
 */
data class CargoProbe(
    val crates: Set<String> = emptySet(),
    val table: List<String> = emptyList(),
    val key: String? = null,
    val value: String? = null,
    override val looksFor: String,
) : Probe {
    override fun find(at: ProjectFiles): HealthEvidence? {
        for (file in at.along(CARGO)) {
            val text = at.folder.text(file)
            // A file that is not valid TOML is skipped instead of ending the search.
            val root = runCatching { TOML.readTree(text) }.getOrNull() ?: continue
            val written = TomlTree.parse(text)
            if (crates.isNotEmpty()) {
                // Names are flattened in SECTIONS order, so a crate under dependencies wins over
                // one under dev-dependencies; absent tables add nothing.
                val declared =
                    SECTIONS.flatMap { section ->
                        section.fold<String, JsonNode?>(root) { node, name -> node?.get(name) }
                            ?.propertyNames() ?: emptyList()
                    }
                val match = declared.firstOrNull { it in crates }
                if (match != null) {
                    // The line is searched in the same section order and stays null if no section
                    // yields one.
                    val line = SECTIONS.firstNotNullOfOrNull { written?.lineOf(it, match) }
                    return HealthEvidence(file = file, line = line, text = "depends on `$match`")
                }
            }
            if (table.isNotEmpty() && key != null) {
                val parent = table.fold<String, JsonNode?>(root) { node, name -> node?.get(name) }
                // An absent table or key moves the search on to the next file.
                val node = parent?.get(key) ?: continue
                // Both `unsafe_code = "forbid"` and `unsafe_code = { level = "forbid" }` give
                // forbid; an array, or an inline table lacking level, gives null.
                val level = if (node.isObject) node.get("level")?.asString() else node.takeIf { it.isValueNode }?.asString()
                val said = level?.let { "`$key = \"$it\"`" } ?: "`$key`"
                // When value is set, a null level never matches, so the file is passed over.
                if (value != null && level != value) continue
                return HealthEvidence(
                    file = file,
                    line = written?.lineOf(table, key),
                    text = "$said in `[${table.joinToString(".")}]`",
                )
            }
        }
        return null
    }

    /**
     * With no Cargo.toml along the chain, names the expected file in the first chain folder,
     * writing . for an empty folder.
     */
    override fun looked(at: ProjectFiles): List<String> =
        at.along(CARGO).ifEmpty { listOf("${at.chain.first().ifEmpty { "." }}/$CARGO") }

    object Kind : ProbeKind {
        override val id = "cargo"

        override fun read(spec: ProbeSpec): Probe =
            CargoProbe(
                crates = spec.strings("crates").toSet(),
                table = spec.strings("table"),
                key = spec.text("key"),
                value = spec.text("value"),
                looksFor = spec.required("looksFor"),
            )
    }

    private companion object {
        const val CARGO = "Cargo.toml"
        val SECTIONS = listOf(listOf("dependencies"), listOf("dev-dependencies"), listOf("build-dependencies"), listOf("workspace", "dependencies"))
        val TOML: TomlMapper = TomlMapper.builder().build()
    }
}
