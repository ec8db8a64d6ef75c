package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.CodeUse
import com.altatix.client.fileview.DependencyGroup
import com.altatix.client.fileview.DependencyItem
import com.altatix.client.fileview.DependencyPicture
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.projectmodel.TomlTree

/**
 * A version catalog. Every alias is an [DependencyItem] here, pinned at its line in the `.toml`,
 * with the Gradle scripts that actually use it. An alias nothing uses is still a row, so it shows as
 * unused instead of leaving.
 */
internal class VersionCatalog(private val folder: OpenFolder) : ManifestFormat {

  override fun reads(path: String): Boolean = path.endsWith(".versions.toml")

  override fun read(path: String, text: String): DependencyPicture {
    val scripts = folder.files.filter { it.endsWith(".gradle.kts") || it.endsWith(".gradle") }
      .associateWith { folder.lines(it) }
    val sections = linkedMapOf<String, MutableList<DependencyItem>>()
    val tree = TomlTree.parse(text)
    // A catalog that doesn't parse yields no entries.
    val entries = tree?.entries ?: emptyList()
    entries.forEach { entry ->
      val section = entry.table.joinToString(".").ifEmpty { return@forEach }
      // Dashes and underscores both become dots, so key `compose-ui` under `[libraries]` is
      // searched as `libs.compose.ui`, and `kotlin` under `[versions]` as `libs.versions.kotlin`.
      val accessor = prefix(section) + entry.key.joinToString(".").replace('-', '.').replace('_', '.')
      val used = scripts.flatMap { (file, lines) ->
        lines.mapIndexedNotNull { at, line ->
          if (names(line, accessor)) CodeUse(file, at + 1, line.trim()) else null
        }
      }
      sections.getOrPut(section) { mutableListOf() } +=
        DependencyItem(entry.key.joinToString("."), entry.line, entry.value.trim(), used)
    }
    // Groups keep the order their sections first appear in the catalog.
    return DependencyPicture("catalog", sections.map { (name, items) -> DependencyGroup(name, items) })
  }

  private fun prefix(section: String): String = when (section) {
    "versions" -> "libs.versions."
    "plugins" -> "libs.plugins."
    "bundles" -> "libs.bundles."
    else -> "libs."
  }

  /** True for the accessor only as its own identifier, not as a prefix of a longer one. */
  private fun names(line: String, accessor: String): Boolean {
    var at = line.indexOf(accessor)
    while (at >= 0) {
      val after = line.getOrNull(at + accessor.length)
      // `_` and `.` continue the accessor, so `libs.foo` is not counted inside `libs.foo.bar` or
      // `libs.foo_x`.
      if (after == null || (!after.isLetterOrDigit() && after != '_' && after != '.')) return true
      // A member call on the accessor (`.get()`, `.map { }`) is still this alias, not a longer one.
      if (CALL.matchesAt(line, at + accessor.length)) return true
      // Resume one past the last hit so a later occurrence on the same line is still checked.
      at = line.indexOf(accessor, at + 1)
    }
    return false
  }

  private companion object {
    /**
     * A dot, a word, then `(` or `{`; a bare `.bar` after the accessor does not match.
     */
    val CALL = Regex("""\.\w+\s*[({]""")
  }
}
