package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TypeLink
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/**
 * The open folder and its code index: files, symbols, the call graph and the type links.
 */
interface WorkspaceManager {
    /** The open folder; null when none is open. */
    val root: Path?
    val index: CodeIndex

    /** The index state, with a snapshot id that changes whenever the files do. */
    fun status(): IndexStatusResponse

    /** The status, emitted again on every change. */
    fun statuses(): Flow<IndexStatusResponse>
    fun tree(): FileTree
    fun files(): List<IndexedFileResponse>
    fun file(path: String): ByteArray

    /** Lines [start]..[end] (1-based, inclusive) clamped to the file; null for an unknown file. */
    fun lines(path: String, start: Int, end: Int): SourceLines?

    /** The types and functions a file declares. */
    fun outline(path: String): List<SymbolResponse>

    /** The call edges that reach the symbol ([incoming]) or leave it. */
    fun edges(symbolId: String, incoming: Boolean): List<FlowEdge>
    fun graph(): GraphResponse
    fun typeLinks(): List<TypeLink>
    fun search(query: String, limit: Int): SearchResult
    fun node(id: String): FlowNode?
    fun classInfo(id: String): ClassInfo?

    /** Declarations with this simple name, in [language] when given. */
    fun definitions(name: String, language: String?): List<SymbolResponse>

    /** Names as seen from the [from] files, to their declarations; names that resolve to nothing are left out. */
    fun resolveNames(names: List<String>, from: List<String>): Map<String, SymbolResponse>

    /** Uses of the symbols of [folder] from files outside it; with [detail], the sites of each file. */
    fun fileUsages(folder: String, detail: Boolean): FileUsages?
}

/** Every file of the folder, relative and `/`-separated. */
data class FileTree(val files: List<String>)

data class SourceLines(val startLine: Int, val endLine: Int, val text: String, val language: String?)

/** Search hits, best first. */
data class SearchResult(val hits: List<SearchHit>)

data class ClassInfo(val symbol: SymbolResponse)

/** Uses of a folder's symbols: per using file, its sites; [total] uses, [moreSites] of them not listed. */
data class FileUsages(val files: List<FileUsage>, val moreSites: Int, val total: Int)

data class FileUsage(val file: String, val sites: List<UsageSite>)

data class UsageSite(val targetId: String, val target: String)
