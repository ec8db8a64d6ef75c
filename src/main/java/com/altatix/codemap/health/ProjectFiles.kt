package com.altatix.codemap.health

import com.altatix.client.response.OverviewApp
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.pipeline.CiRun
import com.altatix.git.GitHistory

/** The project's files and what is known about the project. */
class ProjectFiles(
    val id: String,
    val name: String,
    val dir: String,
    val ecosystem: Ecosystem,
    val lines: Int,
    val kind: String,
    val stack: Set<String>,
    val roles: Set<String>,
    val folder: OpenFolder,
    val runs: List<CiRun>,
    val apps: List<OverviewApp> = emptyList(),
    val history: GitHistory? = null,
    /** Directories this project also owns, besides its own [dir]. */
    val libraries: List<String> = emptyList(),
) {
    /**
     * An empty dir is the root project and owns every file; otherwise the trailing "/" keeps "app"
     * from also claiming "application/...".
     */
    val own: List<String> by lazy {
        if (dir.isEmpty()) folder.files else folder.files.filter { it.startsWith("$dir/") }
    }

    /** [dir], then each parent directory, ending with the root "". */
    val chain: List<String> = generateSequence(dir) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }.toList()
    /**
     * The chain runs from dir upward, so the first hit is the closest one; the root entry uses the
     * bare name, with no leading slash.
     */
    fun nearest(name: String): String? = chain.map { if (it.isEmpty()) name else "$it/$name" }.firstOrNull { folder.has(it) }
    fun along(name: String): List<String> = chain.map { if (it.isEmpty()) name else "$it/$name" }.filter { folder.has(it) }

    /** Files in the directories along the chain whose name [accept] takes. */
    fun alongWhere(accept: (String) -> Boolean): List<String> = chain.flatMap { d ->
        folder.inside(d).filter { accept(FileNames.name(it)) }
    }

    /** Whether [file] belongs to this project — directly or through a library —
     *  and the length of the longest directory that owns it, or -1. */
    fun holds(file: String): Boolean = listOf(dir).plus(libraries).any { it.isEmpty() || file.startsWith("$it/") }
    /**
     * The longest owning prefix wins. With dir "app" and library "app/lib", "app/lib/x.kt" gives
     * 7. The root "" gives 0, so -1 means no owner.
     */
    fun depth(file: String): Int = listOf(dir).plus(libraries)
        .filter { it.isEmpty() || file.startsWith("$it/") }.maxOfOrNull { it.length } ?: -1

    /** One line of a file (numbered from 1), trimmed, or empty if there is none. */
    fun line(path: String, line: Int): String = folder.lines(path).getOrNull(line - 1)?.trim().orEmpty()

    companion object { const val REPOSITORY = "." }
}
