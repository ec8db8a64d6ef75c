/*
 * Serves the workspace and CodeIndex queries from an index of one folder, kept in a single Scanned
 * value that current() replaces. Each query calls current(). At most every FRESH_MILLIS, current()
 * walks the folder under .gitignore rules and hashes the listing. When the listing differs, it
 * builds a new FolderIndex, reading and parsing only the files whose size or modification time
 * changed. File bytes and line text are read straight from disk under the root.
 */
package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TypeLink
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.eclipse.jgit.ignore.IgnoreNode

/**
 * A folder on disk opened as the workspace. Its files are listed (leaving out `.git`,
 * dependencies, build output and what `.gitignore` files list), the source files parsed
 * with tree-sitter, and the index built again from the files that changed whenever the
 * listing differs from the last one (looked at most once every [FRESH_MILLIS]).
 */
class FolderWorkspace(folder: Path) : WorkspaceManager, CodeIndex {

    /**
     * Absolute and normalised, so relativize and the startsWith check in file() compare like with
     * like.
     */
    override val root: Path = folder.toAbsolutePath().normalize()
    override val index: CodeIndex get() = this

    private class Scanned(val index: FolderIndex, val snapshot: String, var checked: Long)

    /**
     * Null until the first query. It is replaced as a whole, so a caller holding an older Scanned
     * keeps a consistent index.
     */
    @Volatile
    private var scanned: Scanned? = null

    /** The index of the folder as it is now. */
    private fun current(): Scanned = synchronized(this) {
        val kept = scanned
        val now = System.currentTimeMillis()
        // Inside the freshness window the disk is not touched at all.
        if (kept != null && now - kept.checked < FRESH_MILLIS) return kept
        val listed = list()
        // The snapshot is the first 16 hex characters of a SHA-256 over every path, size and
        // modification time. A content change that keeps size and time is not seen.
        val snapshot = hex(listed.joinToString("\n") { "${it.path}\u0000${it.length()}\u0000${it.lastModified()}" }.toByteArray()).take(16)
        // An unchanged listing only restarts the freshness window.
        if (kept != null && kept.snapshot == snapshot) return kept.also { it.checked = now }
        val before = kept?.index?.byPath.orEmpty()
        // Files are read and parsed in parallel, and toList keeps the listing order.
        val files = listed.parallelStream().map { f ->
            val path = root.relativize(f.toPath()).joinToString("/")
            // Reuse needs the same size and time. An unreadable file was stored with time -1, so
            // it is never reused.
            before[path]?.takeIf { it.size == f.length() && it.modified == f.lastModified() } ?: read(path, f)
        }.toList()
        Scanned(FolderIndex(files), snapshot, now).also { scanned = it }
    }

    /**
     * Files with no known extension, or larger than MAX_PARSED bytes, are kept without a language,
     * so files() and search leave them out.
     */
    private fun read(path: String, file: File): IndexedFile {
        val language = SourceReader.language(path)?.takeIf { file.length() <= MAX_PARSED }
            ?: return IndexedFile(path, file.length(), file.lastModified(), null, null, null, null)
        // An unreadable file has no text or hash, and no time, so the next scan reads it again.
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return IndexedFile(path, file.length(), -1, language, null, null, null)
        // Decoded as UTF-8, and the hash is of the raw bytes.
        val text = String(bytes, Charsets.UTF_8)
        // A failed parse leaves read null, so the file keeps its text and windows but has no
        // symbols.
        return IndexedFile(path, file.length(), file.lastModified(), language, text, hex(bytes), SourceReader.read(language, text))
    }

    // Lists the files depth-first; each folder's .gitignore applies below it, the nearest first.
    private fun list(): List<File> {
        val out = mutableListOf<File>()
        // at is the path relative to the root, "" at the root. rules pairs each .gitignore's
        // folder with its parsed rules.
        fun walk(dir: File, at: String, rules: List<Pair<String, IgnoreNode>>) {
            val here = File(dir, ".gitignore").takeIf { it.isFile }
                ?.let { f -> IgnoreNode().also { node -> f.inputStream().use(node::parse) } }
            val active = if (here == null) rules else rules + (at to here)
            // Sorting by name makes the listing, and so the snapshot, the same for the same
            // folder. An unreadable folder lists nothing.
            for (child in dir.listFiles().orEmpty().sortedBy { it.name }) {
                // This return leaves only the current call, but each enclosing loop checks the cap
                // again, so the walk stops at MAX_FILES.
                if (out.size >= MAX_FILES) return
                val path = if (at.isEmpty()) child.name else "$at/${child.name}"
                val folder = child.isDirectory
                // Symbolic links are neither followed nor listed.
                if (Files.isSymbolicLink(child.toPath()) || (folder && child.name in SKIPPED)) continue
                // checkIgnored gives null when no rule matches, which passes the question to the
                // next outer .gitignore. The path is made relative to that file's folder:
                // web/src/a.js is checked as src/a.js against web/.gitignore.
                val ignored = active.asReversed().firstNotNullOfOrNull { (base, node) ->
                    node.checkIgnored(if (base.isEmpty()) path else path.removePrefix("$base/"), folder)
                } ?: false
                if (ignored) continue
                if (folder) walk(child, path, active) else out += child
            }
        }
        walk(root.toFile(), "", emptyList())
        return out
    }

    /** The entry functions the index finds, for the code map's `entries`. */
    fun entries(): List<FlowEntry> = current().index.entries

    /**
     * The state is always "ready", because current() builds the index before it returns.
     */
    override fun status(): IndexStatusResponse =
        IndexStatusResponse(state = "ready", snapshot = current().snapshot, root = root.toString())

    /**
     * Polls every FRESH_MILLIS until the collector cancels. distinctUntilChanged emits only when
     * the status differs from the last one, and IO suits the disk scan.
     */
    override fun statuses(): Flow<IndexStatusResponse> = flow {
        while (true) {
            emit(status())
            delay(FRESH_MILLIS)
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    /**
     * Every listed file, including those that are not source.
     */
    override fun tree(): FileTree = FileTree(current().index.files.map { it.path })

    override fun files(): List<IndexedFileResponse> = current().index.let { index ->
        index.files.filter { it.language != null }.map(index::response)
    }

    /**
     * Paths that leave the root after normalising, such as "../x", or that are not regular files,
     * give 404.
     */
    override fun file(path: String): ByteArray {
        val target = root.resolve(path).normalize()
        if (!target.startsWith(root) || !Files.isRegularFile(target)) throw WorkspaceException(404, "No file $path")
        return Files.readAllBytes(target)
    }

    /**
     * indexed limits reads to listed source files within the size cap.
     */
    override fun file(path: String, indexed: Boolean): ByteArray {
        if (indexed && current().index.byPath[path]?.language == null) throw WorkspaceException(404, "$path is not indexed")
        return file(path)
    }

    override fun lines(path: String, start: Int, end: Int): SourceLines? {
        val file = current().index.byPath[path] ?: return null
        // Lines come from the index when it holds the text, else from disk, which covers large and
        // non-source files. A failed read gives null.
        val lines = file.text?.let { file.lines } ?: runCatching { String(file(path), Charsets.UTF_8).lines() }.getOrNull() ?: return null
        val from = start.coerceIn(1, lines.size.coerceAtLeast(1))
        val to = end.coerceAtMost(lines.size)
        // Trailing carriage returns are stripped, so CRLF files read like LF files.
        val text = if (to < from) "" else lines.subList(from - 1, to).joinToString("\n") { it.removeSuffix("\r") }
        return SourceLines(from, to.coerceAtLeast(from - 1), text, file.language)
    }

    /**
     * Sorted by first line, so nested declarations fall between their owner's lines.
     */
    override fun outline(path: String): List<SymbolResponse> =
        current().index.symbols[path].orEmpty().map { it.response }.sortedBy { it.startLine }

    override fun edges(symbolId: String, incoming: Boolean): List<FlowEdge> =
        current().index.let { if (incoming) it.incoming[symbolId] else it.outgoing[symbolId] }.orEmpty()

    override fun graph(): GraphResponse = current().index.let { index ->
        GraphResponse(nodes = index.byId.values.map { it.node }, edges = index.edges)
    }

    override fun typeLinks(): List<TypeLink> = current().index.typeLinks

    override fun search(query: String, limit: Int): SearchResult = SearchResult(current().index.search(query, limit))

    override fun node(id: String): FlowNode? = current().index.byId[id]?.node

    override fun classInfo(id: String): ClassInfo? =
        current().index.byId[id]?.takeIf { !it.declared.callable }?.let { ClassInfo(it.response) }

    /**
     * Matches the simple name exactly; the language filter compares language ids.
     */
    override fun definitions(name: String, language: String?): List<SymbolResponse> =
        current().index.byId.values
            .filter { it.declared.name == name && (language == null || it.file.language == language) }
            .map { it.response }

    /**
     * The first file in from that resolves a name wins, then a unique match across the index.
     * Names that do not resolve are left out of the map.
     */
    override fun resolveNames(names: List<String>, from: List<String>): Map<String, SymbolResponse> {
        val index = current().index
        val files = from.mapNotNull { index.byPath[it] }
        return names.mapNotNull { name ->
            (files.firstNotNullOfOrNull { index.resolve(name, it) } ?: index.resolve(name, null))?.let { name to it.response }
        }.toMap()
    }

    /**
     * Counts uses from outside the folder into it: calls and type links whose target is inside and
     * whose source is not. "src/api" becomes the prefix "src/api/", and "" makes every file
     * inside, so nothing is counted.
     */
    override fun fileUsages(folder: String, detail: Boolean): FileUsages {
        val index = current().index
        val prefix = if (folder.isEmpty()) "" else "${folder.trimEnd('/')}/"
        fun inside(path: String) = path.startsWith(prefix)
        val calls = index.edges.mapNotNull { e ->
            val from = index.byId[e.from] ?: return@mapNotNull null
            val to = index.byId[e.to] ?: return@mapNotNull null
            if (inside(from.file.path) || !inside(to.file.path)) null
            else from.file.path to UsageSite(to.id, to.declared.qualified)
        }
        val types = index.typeLinks.mapNotNull { link ->
            val to = link.toId ?: return@mapNotNull null
            if (inside(link.from) || !inside(link.to)) null else link.from to UsageSite(to, link.name)
        }
        val sites = calls + types
        // Only the first MAX_SITES sites are listed, and only with detail. Every using file still
        // appears, with those of its sites that were listed.
        val listed = if (detail) sites.take(MAX_SITES) else emptyList()
        val files = sites.map { it.first }.distinct().map { path ->
            FileUsage(path, listed.filter { it.first == path }.map { it.second })
        }
        // moreSites counts the sites that were not listed.
        return FileUsages(files, moreSites = sites.size - listed.size, total = sites.size)
    }

    private companion object {
        /**
         * The freshness window and the status polling interval.
         */
        const val FRESH_MILLIS = 2_000L
        const val MAX_FILES = 50_000
        const val MAX_PARSED = 1_000_000L
        const val MAX_SITES = 500

        // Folders that hold dependencies, build output or tool state, never the project's own code.
        val SKIPPED = setOf(
            ".git", "node_modules", "build", "dist", "out", "target", ".gradle", "__pycache__", ".venv", "venv",
            ".idea", ".next", ".nuxt", ".cache", "coverage", ".pytest_cache", ".mypy_cache", ".tox",
        )

        /**
         * The lowercase hex of the full SHA-256, 64 characters.
         */
        fun hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
