package com.altatix.codemap.overview

import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.parse.EnvKeys
import com.altatix.codemap.overview.parse.Placeholders

/**
 * The config keys a project reads.
 *
 * Two sources, both plain text read from the opened folder:
 *   - `.env.example`-style templates: the checked-in contract.
 *   - `application.yml` / `.properties` / `.conf` under a `main` folder, and
 *     docker-compose files: the placeholders they carry.
 *
 * Not matched to code.
 */
class ConfigSettings(private val folder: OpenFolder) {

  /**
   * @return one entry per key, required keys first; otherwise templates before
   *  config files, shallower files first.
   */
  fun find(): List<ConfigSetting> {
    // Any path segment counts, the file name included, so nothing under a folder such as tests is
    // ever read.
    val visible = folder.files
      .filterNot { it.split('/').any { segment -> segment in SKIPPED } }

    // Depth is the slash count: "a/b/c/.env.example" has 3 and is read, while one folder deeper is
    // not.
    val fromExamples = visible
      .filter { name(it) in ENV_EXAMPLES && it.count { '/' ==it } <= DEPTH }
      .sortedBy { it.count { '/' ==it } }
      .flatMap { template ->
        EnvKeys.read(folder.lines(template)).map {
          ConfigSetting(it.name, template, it.line, it.note, required = !it.optional, example = true)
        }
      }

    // The leading slash lets a top-level "main/" folder match too.
    val fromConfigs = visible
      // only config under a "main" folder, plus docker-compose files. Sorted so
      // a key keeps the entry of the file nearest the root.
      .filter { (config(name(it)) && "/$it".contains("/main/")) || name(it) in COMPOSE }
      .sortedBy { it.count { '/' ==it } }
      .flatMap { file ->
        Placeholders.read(folder.lines(file)).map {
          ConfigSetting(it.name, file, it.line, required = !it.optional)
        }
      }

    // Templates come first and each half is sorted by depth, so first() keeps the shallowest
    // template's entry when there is one. Its file, line and note are kept, but a key counts as
    // required if any source requires it.
    return (fromExamples + fromConfigs)
      .groupBy { it.name }
      .map { (_, found) ->
        found.first().copy(
          required = found.any { it.required },
        )
      }
      // required keys first; the sort is stable, so the order above stays
      // within each group
      .sortedBy { if (it.required) 0 else 1 }
  }

  companion object {
    // Templates at most this many slashes deep are read.
    private const val DEPTH = 3

    private val SKIPPED = setOf(
      "node_modules", "build", "dist", "out", "target", ".git", ".gradle", "vendor",
      "Pods", ".venv", "venv", "test", "tests", "fixtures", "test-fixtures", "examples", "samples",
    )

    private val ENV_EXAMPLES = setOf(
      ".env.example", ".env.sample", ".env.template", ".env.dist", ".env.local.example",
      "env.example", "example.env",
    )

    private val CONFIG_TYPES = setOf("yml", "yaml", "properties", "conf")

    private val COMPOSE = setOf(
      "docker-compose.yml", "docker-compose.yaml", "compose.yml", "compose.yaml",
    )
  }

  private fun name(path: String) = path.substringAfterLast('/')

  private fun config(name: String): Boolean =
    // "application.yml", "application-test.properties", "application-local.yml"
    name.substringBefore('.').substringBefore('-') == "application"
      && name.substringAfterLast('.') in CONFIG_TYPES
}
