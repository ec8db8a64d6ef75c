package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewApp
import com.altatix.codemap.overview.parse.YamlNode
import com.altatix.codemap.overview.parse.YamlTree
import java.util.Optional

/**
 * What a CI reader sees of the folder: its files, their text and YAML, read once each, the
 * scripts its steps run, and the apps a step's paths and images belong to.
 */
class PipelineFiles(val files: List<String>, private val apps: List<OverviewApp>, private val read: (String) -> String) {

    /** The files, for lookups. */
    val known: Set<String> = files.toHashSet()

    private val texts = HashMap<String, String>()
    private val trees = HashMap<String, Optional<YamlNode>>()

    /** What [path] holds; empty when it cannot be read. */
    fun text(path: String): String = texts.getOrPut(path) { runCatching { read(path) }.getOrDefault("") }

    /** [path] read as YAML, or null when it is not YAML. */
    fun yaml(path: String): YamlNode? = trees.getOrPut(path) { Optional.ofNullable(YamlTree.read(text(path))) }.orElse(null)

    /** Follows the scripts, Makefiles and package scripts a step runs. */
    internal val scripts: StepScripts by lazy { StepScripts(known, ::text) }

    /**
     * The ids of the apps that [paths] lie in (the deepest app folder holding each) and that
     * [images] are named after.
     */
    fun appsOf(paths: List<String>, images: List<String>): List<String> {
        val placed = apps.filter { it.path.isNotEmpty() }
        val inside = paths.mapNotNull { written ->
            val path = written.trim().removePrefix("./").trim('/')
            placed.filter { path == it.path || path.startsWith("${it.path}/") }.maxByOrNull { it.path.length }?.id
        }
        val named = images.mapNotNull { image ->
            val name = image.substringAfterLast('/').substringBefore(':').substringBefore('@').lowercase()
            placed.firstOrNull { name.isNotEmpty() && (it.path.substringAfterLast('/').lowercase() == name || it.name.lowercase() == name) }?.id
        }
        return (inside + named).distinct()
    }

    companion object {
        /** A scalar's text, or the texts of a list of scalars; nothing for a mapping. */
        fun strings(node: YamlNode?): List<String> =
            node?.takeUnless { it.mapping }?.strings.orEmpty().filter { it.isNotBlank() }

        /** Variable names whose value names the environment a job deploys to, first match first. */
        val ENVIRONMENT_VARIABLES: List<String> = listOf(
            "ENVIRONMENT", "DEPLOY_ENV", "DEPLOY_ENVIRONMENT", "TARGET_ENV", "ENVIRONMENT_NAME", "ENV_NAME", "APP_ENV", "ENV", "STAGE",
        )
    }
}
