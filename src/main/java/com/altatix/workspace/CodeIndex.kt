package com.altatix.workspace

import java.nio.file.Path

/**
 * The folder's index as plain code reads it: files, lines and search.
 */
interface CodeIndex {
    val root: Path?

    /** The bytes of a file; with [indexed], only of a file the index parsed. Throws when there is none. */
    fun file(path: String, indexed: Boolean): ByteArray
    fun search(query: String, limit: Int): SearchResult
    fun lines(path: String, start: Int, end: Int): SourceLines?
}
