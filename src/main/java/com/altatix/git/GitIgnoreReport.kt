package com.altatix.git

import java.io.File
import java.nio.file.Path
import org.eclipse.jgit.ignore.FastIgnoreRule

/**
 * What a `.gitignore` does to the folder under [root]: the files and folders each rule
 * matches, the tracked files its rules ignore, and the files a negation brings back.
 */
class GitIgnoreReport(private val root: Path) {

    /**
     * Reads the `.gitignore` at [path] (relative to the root) with content [text]. Its rules
     * apply to the folder it sits in. [tracked] are the paths git tracks, relative to the root.
     */
    fun read(path: String, text: String, tracked: Set<String>): Report {
        val base = path.substringBeforeLast('/', "")
        val prefix = if (base.isEmpty()) "" else "$base/"
        val lines = text.lines().mapIndexedNotNull { i, raw ->
            val line = raw.trimEnd()
            if (line.isBlank() || line.startsWith("#")) return@mapIndexedNotNull null
            FastIgnoreRule(line).takeUnless { it.isEmpty }?.let { Written(i + 1, line, it) }
        }
        val counts = lines.map { Count() }

        fun matching(rel: String, folder: Boolean): List<Int> =
            lines.indices.filter { lines[it].rule.isMatch(rel, folder, true) }

        fun ignores(matched: List<Int>): Boolean = matched.lastOrNull()?.let { lines[it].rule.result } ?: false

        // Walk the folder depth-first; an ignored folder is counted but not entered, as git does.
        val unignored = mutableListOf<String>()
        var seen = 0
        var partial = false
        val pending = ArrayDeque(listOf(root.resolve(base).toFile()))
        while (pending.isNotEmpty()) {
            val children = pending.removeLast().listFiles()?.sortedBy { it.name } ?: continue
            for (child in children) {
                if (child.name == ".git") continue
                if (++seen > MAX_ENTRIES) {
                    partial = true
                    pending.clear()
                    break
                }
                val rel = root.resolve(base).relativize(child.toPath()).toString().replace(File.separatorChar, '/')
                val folder = child.isDirectory
                val matched = matching(rel, folder)
                for (i in matched) counts[i].add(prefix + rel, folder)
                val ignored = ignores(matched)
                if (!ignored && !folder && matched.dropLast(1).any { lines[it].rule.result }) unignored += prefix + rel
                if (folder && !ignored) pending.addLast(child)
            }
        }

        // A tracked file is ignored by its own last matching rule, or when a folder above it is.
        val trackedIgnored = tracked.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.filter { rel ->
            val parts = rel.split('/')
            (1 until parts.size).any { n -> ignores(matching(parts.take(n).joinToString("/"), true)) } ||
                ignores(matching(rel, false))
        }.map { prefix + it }.sorted()

        return Report(
            rules = lines.mapIndexed { i, w ->
                Rule(w.line, w.pattern, w.rule.negation, counts[i].files, counts[i].folders, counts[i].examples)
            },
            trackedIgnored = trackedIgnored,
            unignored = unignored,
            partial = partial,
        )
    }

    class Report(val rules: List<Rule>, val trackedIgnored: List<String>, val unignored: List<String>, val partial: Boolean)

    class Rule(val line: Int, val pattern: String, val negation: Boolean, val files: Int, val folders: Int, val examples: List<String>)

    private class Written(val line: Int, val pattern: String, val rule: FastIgnoreRule)

    private class Count(var files: Int = 0, var folders: Int = 0, val examples: MutableList<String> = mutableListOf()) {
        fun add(path: String, folder: Boolean) {
            if (folder) folders++ else files++
            if (examples.size < EXAMPLES) examples += if (folder) "$path/" else path
        }
    }

    private companion object {
        // Most files and folders looked at before the report is cut short.
        const val MAX_ENTRIES = 20_000
        const val EXAMPLES = 3
    }
}
