package com.altatix.codemap.health.probe.swift

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.probe.Probe
import com.altatix.codemap.health.probe.ProbeKind
import com.altatix.codemap.health.probe.ProbeSpec
import com.dd.plist.ASCIIPropertyListParser
import com.dd.plist.NSDictionary

/**
 * An Xcode build setting with a specific value, in either of the two places it can
 * live: the `project.pbxproj` of a target, or an `.xcconfig` file shared across
 * targets.
 *
 * Values are compared case-insensitively.
 */
data class XcodeSettingProbe(
  val key: String,
  val value: String,
  override val looksFor: String = "`$key = $value` in the Xcode build settings",
) : Probe {

  override fun find(at: ProjectFiles): HealthEvidence? {
    for (file in at.own.filter { it.endsWith(".pbxproj") }) {
      // Only the value is matched; the key must equal `key` exactly, case-sensitively, once any
      // `[...]` condition is dropped. A pbxproj with no matching value moves on to the next file.
      val given = settings(at.folder.text(file)).firstOrNull { it.equals(value, true) }
        ?: continue

      // Point at the first line that sets the key.
      val line = at.folder.lines(file).indexOfFirst { it.trimStart().trimStart('"').startsWith(key) }
        .let { if (it >= 0) it + 1 else null }

      // The line is the first one naming the key, which may belong to a different configuration
      // than the matching value.
      return HealthEvidence(file, line, "`$key = $given`")
    }

    // xcconfig files are read only after every pbxproj fails to match, so a pbxproj match always
    // wins.
    for (file in at.own.filter { it.endsWith(".xcconfig") }) {
      at.folder.lines(file).forEachIndexed { i, raw ->
        val line = raw.substringBefore("//")
        val parts = line.split('=', limit = 2)
        if (parts.size != 2) return@forEachIndexed // also drops `#include` lines

        val name = parts[0].trim()
        // Quotes are trimmed so that `"YES"` matches `YES`.
        val given = parts[1].trim().trim('"')

        // xcconfig keys can carry a conditional suffix: KEY[sdk=iphoneos*] .
        if (name.substringBefore('[') == key && given.equals(value, true)) {
          // Lines are reported 1-based.
          return HealthEvidence(file, i + 1, "`$key = $given`")
        }
      }
    }

    return null
  }

  // Values given to the key in the build settings of every XCBuildConfiguration
  // of a pbxproj; empty when the text does not parse.
  private fun settings(text: String): List<String> {
    val root = runCatching {
      // A pbxproj that fails to parse yields no values instead of failing the probe.
      ASCIIPropertyListParser.parse(text.toByteArray()) as? NSDictionary
    }.getOrNull() ?: return emptyList()

    val objects = root.objectForKey("objects") as? NSDictionary ?: return emptyList()

    return objects.allKeys()
      .mapNotNull { objects.objectForKey(it) as? NSDictionary }
      .filter { it.objectForKey("isa")?.toString() == "XCBuildConfiguration" }
      .mapNotNull { it.objectForKey("buildSettings") as? NSDictionary }
      .flatMap { settings ->
        settings.allKeys()
          .filter { it.substringBefore('[') == key }
          .mapNotNull { settings.objectForKey(it)?.toString() }
      }
  }

  override fun looked(at: ProjectFiles): List<String> {
    // Name the files actually read; fall back to the default when there are none.
    val files = at.own.filter { it.endsWith(".pbxproj") || it.endsWith(".xcconfig") }
    return files.ifEmpty { super.looked(at) }
  }

  object Kind : ProbeKind {
    override val id = "xcode-setting"
    override fun read(spec: ProbeSpec) = XcodeSettingProbe(
      key = spec.required("key"),
      value = spec.required("value"),
    ).let { probe -> spec.text("looksFor")?.let { probe.copy(looksFor = it) } ?: probe }
  }
}
