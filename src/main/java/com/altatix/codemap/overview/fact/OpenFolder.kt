package com.altatix.codemap.overview.fact

import com.altatix.sourceparser.SyntaxTree

/**
 * What the collectors read an open folder through.
 *
 * Paths are relative to the folder.
 */
interface OpenFolder {
    /** The folder's files, by path. */
    val files: List<String>

    val left: List<String>

    /** What [path] holds as text. */
    fun text(path: String): String

    /** What [path] holds, as lines. */
    fun lines(path: String): List<String>

    /** The files inside [dir]. */
    fun inside(dir: String): List<String>

    /** Whether the folder has [path]. */
    fun has(path: String): Boolean

    /** [path] parsed with [grammar], or null when it cannot be parsed. */
    fun tree(path: String, grammar: String): SyntaxTree?
}
