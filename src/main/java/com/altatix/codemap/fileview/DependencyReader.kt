/*
 * Hands a manifest or build file to the first of several formats that claims its path.
 */
package com.altatix.codemap.fileview

import com.altatix.client.fileview.DependencyPicture
import com.altatix.codemap.fileview.dependency.BuildManifest
import com.altatix.codemap.fileview.dependency.ManifestFormat
import com.altatix.codemap.fileview.dependency.NpmManifest
import com.altatix.codemap.fileview.dependency.VersionCatalog
import com.altatix.codemap.overview.fact.OpenFolder

/** Reads a package manifest or a build file, in whichever shape it takes. */
class DependencyReader(folder: OpenFolder, uses: CodeUses) : FileView<DependencyPicture> {

    /**
     * Order matters: the first format whose reads accepts the path wins.
     */
    private val formats: List<ManifestFormat> = listOf(
        NpmManifest(folder, uses),
        VersionCatalog(folder),
        BuildManifest(folder, uses),
    )

    /**
     * If no format claims the path, first throws NoSuchElementException.
     */
    override fun read(path: String, text: String): DependencyPicture =
        formats.first { it.reads(path) }.read(path, text)
}
