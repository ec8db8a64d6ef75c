package com.altatix.projectmodel.gradle

import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Reads a Gradle version catalog (`libs.versions.toml`): its `[plugins]` and `[libraries]`. */
object GradleVersionCatalog {
    private val TOML: TomlMapper = TomlMapper.builder().build()

    /**
     * Plugin aliases in accessor form (`kotlin-jvm` → `kotlin.jvm`) to the plugin id, from
     * `alias = "id:version"` or `alias = { id = "…" }`; empty when the catalog does not parse.
     */
    fun plugins(text: String): Map<String, String> = section(text, "plugins").mapNotNull { (alias, node) ->
        val id = if (node.isString) node.asString().substringBefore(':') else node["id"]?.asString()
        id?.let { alias.replace('-', '.').replace('_', '.') to it }
    }.toMap()

    /**
     * Library aliases as written (`spring-boot-starter`) to their module, from `"group:name:version"`,
     * `{ module = "group:name" }` or `{ group = "…", name = "…" }`; empty when the catalog does not parse.
     */
    fun librariesOrEmpty(text: String): Map<String, CatalogLibrary> = section(text, "libraries").mapNotNull { (alias, node) ->
        val module = when {
            node.isString -> node.asString().split(':').take(2).takeIf { it.size == 2 }?.joinToString(":")
            node["module"] != null -> node["module"].asString()
            node["group"] != null && node["name"] != null -> "${node["group"].asString()}:${node["name"].asString()}"
            else -> null
        }
        module?.let { alias to CatalogLibrary(it) }
    }.toMap()

    /** A catalog library by its `group:name` [module]. */
    class CatalogLibrary(val module: String)

    private fun section(text: String, name: String): List<Pair<String, JsonNode>> =
        runCatching { TOML.readTree(text)[name]?.properties()?.map { it.key to it.value } }.getOrNull().orEmpty()
}
