package com.altatix.codemap.overview.build

import com.altatix.client.response.StartLanguage
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.overview.TechCatalog

/**
 * The `code` files grouped by their owner dir (the nearest ancestor that is
 * one of the app's projects), net of files under [left], with languages
 * summed by lines.
 */
class AppCode(
    private val map: CodeMap,
    private val left: List<String>,
    private val projectDirs: Set<String>
) {
    private val codeOf: Map<String, List<MapFile>> by lazy {
        map.files.values
            .asSequence()
            .filter { it.category == "code" && it.language != null }
            .filter { left.none { d -> it.path.startsWith("$d/") } }
            .groupBy { ownerOf(it.path.substringBeforeLast('/', "")) ?: "" }
    }
    private val owners: HashMap<String, String?> = HashMap()

    private fun ownerOf(dir: String): String? {
        // Memoised, so each directory's ancestor chain is resolved once across all files, and the
        // nearest project wins over any enclosing one.
        return owners.getOrPut(dir) {
            when {
                dir in projectDirs -> dir
                // Reaching the root with no project found caches null too.
                dir.isEmpty() -> null
                else -> ownerOf(dir.substringBeforeLast('/', ""))
            }
        }
    }

    /**
     * Every `code` file owned by one of [dirs], markup included.
     */
    @Suppress("DuplicatedCode")
    fun code(dirs: List<String>): List<MapFile> = dirs.distinct().flatMap { codeOf[it].orEmpty() }

    /**
     * Per-language footprint for the code: programming languages
     * descending by lines; markup is excluded from the mix.
     */
    @Suppress("DuplicatedCode")
    fun languages(dirs: List<String>): List<StartLanguage> {
        // Markup ids are matched in lowercase; each language pairs its file count with its summed
        // lines.
        return code(dirs)
            .mapNotNull { f ->
                f.language?.takeIf { it.lowercase() !in TechCatalog.MARKUP }?.let { it to f }
            }
            .groupBy({ it.first }, { it.second })
            .map { (id, fs) -> StartLanguage(id, fs.size, fs.sumOf { it.lines }) }
            .sortedByDescending { it.lines }
    }
}
