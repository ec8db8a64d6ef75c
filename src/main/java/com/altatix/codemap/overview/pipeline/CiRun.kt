package com.altatix.codemap.overview.pipeline

import com.altatix.codemap.overview.parse.ShellCommand

/**
 * One thing a job does, kept with where it ran and what it wrote.
 */
data class CiRun(
    val file: String,
    val line: Int,
    val workflow: String,
    val job: String,
    val command: ShellCommand?,
    val action: String?,
    val beforeMerge: Boolean,
    /** Paths named by the step, as written. */
    val paths: List<String> = emptyList(),
) {
    /**
     * Empty or unreadable proves nothing -- it names no dir to miss -- so it counts as found.
     */
    fun about(dir: String): Boolean {
        if (dir.isEmpty() || paths.isEmpty()) return true
        return paths.any { written ->
            val path = written.trim().removePrefix("./").trim('/')
            // A blank or "." path covers the whole repo, and a parent also counts, so "src" is
            // about "src/app".
            path.isEmpty() || path == "." || path == dir || path.startsWith("$dir/") ||
                dir.startsWith("$path/")
        }
    }

    /**
     * Falls back to the action, then to an empty string when the step had neither.
     */
    val written: String get() = command?.written ?: action ?: ""
}
