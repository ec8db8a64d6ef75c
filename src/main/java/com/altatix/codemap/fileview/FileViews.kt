package com.altatix.codemap.fileview

import com.altatix.client.fileview.ComposePicture
import com.altatix.client.fileview.ConfigPicture
import com.altatix.client.fileview.DependencyPicture
import com.altatix.client.fileview.DockerfilePicture
import com.altatix.client.fileview.FileText
import com.altatix.client.fileview.GitignorePicture
import com.altatix.client.fileview.MakefilePicture
import com.altatix.client.fileview.NginxPicture
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.fact.ReadFolder
import com.altatix.codemap.readme.ReadmeVerifier
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Answers each file view for the open folder, reading the file's text with the reader for its kind.
 */
class FileViews(
    private val files: () -> List<String>,
    private val read: (String) -> String?,
    private val uses: CodeUses = CodeUses.NONE,
    /**
     * The directory a gitignore's rules are read against; null when there is none.
     */
    private val root: () -> Path? = { null },
) {
    /**
     * Builds the view's reader over the open folder and reads the file with it, on the IO dispatcher.
     */
    private suspend fun <P> draw(request: FileText, made: (OpenFolder) -> FileView<P>): P = runInterruptible(Dispatchers.IO) {
        // Each request takes a fresh file list. A file whose read gives null is seen as empty
        // text.
        val folder = ReadFolder(files(), read = { path -> read(path).orEmpty() })
        // The viewed file's text comes from the request, not from read.
        made(folder).read(request.path, request.text)
    }

    suspend fun compose(request: FileText): ComposePicture = draw(request) { ComposeReader(RepoPaths(it.files)) }
    suspend fun dockerfile(request: FileText): DockerfilePicture = draw(request) { DockerfileReader(RepoPaths(it.files)) }
    suspend fun nginx(request: FileText): NginxPicture = draw(request) { NginxReader(RepoPaths(it.files)) }
    suspend fun config(request: FileText): ConfigPicture = draw(request) { folder -> ConfigReader(folder, uses = uses) }

    suspend fun makefile(request: FileText): MakefilePicture = draw(request) { folder ->
        val verifier = ReadmeVerifier(files = { folder.files }, readFile = read) { _, _ -> emptySet() }
        MakefileReader(RepoPaths(folder.files), verifier)
    }
    suspend fun dependencies(request: FileText): DependencyPicture = draw(request) { folder -> DependencyReader(folder, uses = uses) }

    // Reads against the current root() and builds no folder snapshot. root() may be null when
    // there is no directory.
    suspend fun gitignore(request: FileText): GitignorePicture = runInterruptible(Dispatchers.IO) {
        GitignoreReader(root()).read(request.path, request.text)
    }
}
