/*
 * Finds HTTP routes in OpenAPI or Swagger documents; readable and named screen file paths by
 * extension or file name, and read parses one YAML tree, keeping it only if it has an openapi or
 * swagger key.
 */
package com.altatix.codemap.overview.parse

object OpenApiRoutes {

    private val METHODS =
        setOf("get", "put", "post", "delete", "patch", "head", "options", "trace")

    private val EXTENSIONS = setOf("yaml", "yml", "json")

    fun readable(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase() in EXTENSIONS

    /** A file whose name mentions OpenAPI or Swagger. */
    fun named(path: String): Boolean =
        path.substringAfterLast('/').lowercase().let { "openapi" in it || "swagger" in it }

    fun read(text: String): List<OpenApiRoute> {
        val doc = YamlTree.read(text) ?: return emptyList()

        if (doc["openapi"] == null && doc["swagger"] == null) return emptyList()

        // A basePath of "/v1/" gives "/v1", so "/users" becomes "/v1/users".
        val prefix = doc["basePath"]?.value?.trimEnd('/').orEmpty()

        return doc["paths"]?.children.orEmpty().flatMap { path ->
            val template = path.key ?: return@flatMap emptyList()
            path.children.mapNotNull { op ->
                val method = op.key?.takeIf { it.lowercase() in METHODS } ?: return@mapNotNull null
                OpenApiRoute(method.uppercase(), prefix + template, op.line)
            }
        }
    }
}
