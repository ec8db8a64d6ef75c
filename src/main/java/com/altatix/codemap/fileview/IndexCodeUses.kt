package com.altatix.codemap.fileview

import com.altatix.client.fileview.CodeUse
import com.altatix.workspace.CodeIndex

/**
 * Finds the lines in the repo's code that use a word, by asking the index and looking inside the
 * chunks it returns. Only hits in code files are kept.
 *
 * @param index opens the repo's index; it is called on each [find].
 */
internal class IndexCodeUses(
    private val index: () -> CodeIndex,
) : CodeUses {
    override fun find(
        word: String,
        holds: (String) -> Boolean,
    ): List<CodeUse> {
        val code = index()
        // The index is searched for the longest token of the word; one shorter than two
        // characters is not searched at all.
        val query = word.split(Regex("[^A-Za-z0-9_]+")).maxByOrNull { it.length }
            ?.takeIf { it.length >= 2 } ?: return emptyList()
        // A failing search gives no hits rather than an error.
        val hits =
            runCatching { code.search(query, HITS).hits }
                .getOrDefault(emptyList())
                .filter { CodeUses.isCode(it.file) }
        // The word can sit anywhere in a chunk, so each hit's lines are read and checked;
        // every file and line is reported once.
        return hits
            .flatMap { hit ->
                val span = runCatching { code.lines(hit.file, hit.startLine, hit.endLine) }.getOrNull() ?: return@flatMap emptyList()
                span.text.lines().mapIndexedNotNull { offset, line ->
                    CodeUse(hit.file, span.startLine + offset, line.trim()).takeIf {
                        // The whole word must appear, not just the searched token. For `foo.bar`
                        // the index is asked for `foo`, the first of the two longest tokens.
                        word in line && holds(line)
                    }
                }
            }.distinctBy { it.file to it.line }
    }

    private companion object {
        // How many hits to ask the index for.
        const val HITS = 40
    }
}
