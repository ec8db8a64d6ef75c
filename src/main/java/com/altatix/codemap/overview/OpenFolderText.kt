package com.altatix.codemap.overview

import com.altatix.codemap.overview.fact.OpenFolder

/** Reads a module file's text from the open folder. */
internal class OpenFolderText(private val folder: OpenFolder) : (String) -> String {
    /**
     * Adapts the open folder to the path-to-text function the explainer takes.
     */
    override fun invoke(path: String): String = folder.text(path)
}
