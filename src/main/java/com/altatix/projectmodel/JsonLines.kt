package com.altatix.projectmodel

/** Line numbers of keys in a JSON document, read from its text as written. */
object JsonLines {
    /**
     * The 1-based line of the key at [path] (`["scripts", "dev"]` in a package.json), following
     * objects only; null when the document holds no such key.
     */
    fun lineOf(text: String, path: List<String>): Int? {
        if (path.isEmpty()) return null
        // The key each open container is the value of (null for the root and array items).
        val open = ArrayList<String?>()
        var key: String? = null
        var line = 1
        var i = 0
        while (i < text.length) {
            when (val c = text[i]) {
                '\n' -> line++
                '{', '[' -> { open += key; key = null }
                '}', ']' -> { if (open.isNotEmpty()) open.removeAt(open.size - 1); key = null }
                ',' -> key = null
                '"' -> {
                    val start = i + 1
                    i = start
                    while (i < text.length && text[i] != '"') i += if (text[i] == '\\') 2 else 1
                    val word = text.substring(start, minOf(i, text.length))
                    var next = i + 1
                    while (next < text.length && text[next].isWhitespace() && text[next] != '\n') next++
                    if (text.getOrNull(next) == ':') {
                        key = word
                        val at = open.drop(1) + word
                        if (at == path) return line
                    }
                }
                else -> if (c == '/' && text.getOrNull(i + 1) == '/') while (i + 1 < text.length && text[i + 1] != '\n') i++
            }
            i++
        }
        return null
    }
}
