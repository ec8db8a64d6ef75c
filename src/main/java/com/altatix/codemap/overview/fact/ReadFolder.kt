package com.altatix.codemap.overview.fact

import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads a project's source lazily: the file list is known up front, and a file's contents are read
 * the first time something asks for them, once. A read that fails yields an empty text; a parse that
 * fails yields no tree.
 */
class ReadFolder(
    all: List<String>,
    override val left: List<String> = emptyList(),
    private val read: (String) -> String,
) : OpenFolder {

    /**
     * Matching "$it/" drops only what lies under a left folder. For left "src/app", "src/app/a.kt"
     * goes, but "src/application/b.kt" and a file named "src/app" stay.
     */
    override val files: List<String> =
        if (left.isEmpty()) all else all.filter { path -> left.none { path.startsWith("$it/") } }

    private val known = files.toHashSet()
    /**
     * Files at the project root group under "".
     */
    private val byDir by lazy { files.groupBy { it.substringBeforeLast('/', "") } }
    private val texts = ConcurrentHashMap<String, String>()
    private val trees = ConcurrentHashMap<String, Optional<SyntaxTree>>()

    /** Paths whose contents were asked for so far. */
    val opened: Set<String> get() = texts.keys.toSet()

    override fun has(path: String): Boolean = path in known

    override fun inside(dir: String): List<String> = byDir[dir].orEmpty()

    /**
     * A failed read is cached as "", so it is never retried. computeIfAbsent also keeps concurrent
     * callers from reading the same path twice.
     */
    override fun text(path: String): String =
        texts.computeIfAbsent(path) { p -> runCatching { read(p) }.getOrDefault("") }

    override fun lines(path: String): List<String> = text(path).lines()

    override fun tree(path: String, grammar: String): SyntaxTree? =
        trees.computeIfAbsent("$grammar:$path") {
            Optional.ofNullable(runCatching { SyntaxParser.parse(grammar, text(path)) }.getOrNull())
        }.orElse(null)
}
