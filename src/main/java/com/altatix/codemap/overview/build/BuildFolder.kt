/*
 * Narrows a project's file tree to the paths worth scanning, then serves their text and parsed
 * Gradle scripts from per-path caches. The path list and lookup set are fixed at construction, the
 * directory index is built on first use, and lineOf gives 1-based lines.
 */
package com.altatix.codemap.overview.build

import com.altatix.codemap.inspect.references.Dependency
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.GradleScripts

class BuildFolder(
    tree: List<String>,
    val left: List<String>,
    private val read: (String) -> String,
) {
    // Drops files under skipped or asset-catalog directories and files inside any of the left-out folders.
    val files: List<String> = tree.filter { path ->
        val dirs = path.split('/').dropLast(1)
        // Only directory segments are tested, so app/build/x.kt is dropped but a file named build
        // is kept.
        dirs.none { it in SKIPPED_DIRS || it.endsWith(".xcassets") } &&
            left.none { path.startsWith("$it/") }
    }

    val known: Set<String> = files.toHashSet()

    /**
     * Root-level files group under the empty string.
     */
    val inDir: Map<String, List<String>> by lazy { files.groupBy { it.substringBeforeLast('/', "") } }

    private val texts = HashMap<String, String>()
    private val scripts = HashMap<String, GradleScript>()

    /**
     * A failed read is cached as an empty string and never retried.
     */
    fun text(path: String): String =
        texts.getOrPut(path) { runCatching { read(path) }.getOrElse { "" } }

    fun script(path: String): GradleScript = scripts.getOrPut(path) { GradleScripts.parse(path, text(path)) }

    fun lineOf(file: String, dep: Dependency): Int = dep.line ?: lineOf(file, needle = dep.label.substringBefore(':'))

    fun lineOf(file: String, needle: String): Int {
        if (needle.isBlank()) return 1
        // indexOfFirst is 0-based, so a hit on the third line returns 3, and no hit yields 1.
        val hit = text(file).lines().indexOfFirst { needle in it }
        return if (hit < 0) 1 else hit + 1
    }

    private companion object {
        val SKIPPED_DIRS: Set<String> = setOf(
            "node_modules",
            "build",
            "dist",
            "out",
            "target",
            ".git",
            ".gradle",
            "vendor",
            "_vendored",
            "vendored",
            "Pods",
            ".venv",
            "venv",
            "__pycache__",
            "test-fixtures",
            "test-data",
            "testdata",
            "fixtures",
            "examples",
            "samples",
            ".claude",
            ".idea",
            "DerivedData",
            ".next",
            "coverage",
        )
    }
}

/**
 * Empty stays empty so root-relative paths get no leading slash.
 */
internal fun String.prefix(): String = if (isEmpty()) "" else "$this/"
