package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.DependencyPicture

/** Reads one manifest format into a [DependencyPicture]. */
interface ManifestFormat {
    /** Whether [path] is this format. */
    fun reads(path: String): Boolean

    /** Parse [text] (found at [path]) into a [DependencyPicture]. */
    fun read(path: String, text: String): DependencyPicture

    /**
     * The ceiling is shared by all groups of one manifest, counted in group order.
     */
    companion object {
        /**
         * How many dependencies get a live import search.
         */
        const val SEARCHED = 200
    }
}
