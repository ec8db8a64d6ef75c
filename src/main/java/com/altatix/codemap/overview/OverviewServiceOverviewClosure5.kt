package com.altatix.codemap.overview

import com.altatix.codemap.overview.fact.OpenFolder

/** Reads a module file's lines from the open folder. */
internal class OverviewServiceOverviewClosure5(private val folder: OpenFolder) : (String) -> List<String> {
    /**
     * Adapts the open folder to a path-to-lines function.
     */
    override fun invoke(path: String): List<String> = folder.lines(path)
}
