package com.altatix.codemap.fileview

/**
 * Reads the text of one file, found at [path], into a picture of type [P].
 */
fun interface FileView<P> {
    /**
     * [text] is the content to read. [path] places it in the folder, e.g. for relative paths.
     */
    fun read(path: String, text: String): P
}
