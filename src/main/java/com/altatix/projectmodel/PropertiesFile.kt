package com.altatix.projectmodel

/** Reads a Java `.properties` file the way `java.util.Properties` does, keeping each key's line. */
object PropertiesFile {
    /**
     * Every key as written (escapes resolved), with the 1-based line its entry starts on. Comments
     * (`#`, `!`) and blank lines are skipped; a line ending in an odd number of backslashes goes on
     * on the next line.
     */
    fun keys(text: String): List<Pair<String, Int>> {
        val lines = text.lines()
        val out = ArrayList<Pair<String, Int>>()
        var i = 0
        while (i < lines.size) {
            val start = i
            val logical = StringBuilder(lines[i].trimStart())
            if (logical.isEmpty() || logical[0] == '#' || logical[0] == '!') { i++; continue }
            while (continues(lines[i]) && i + 1 < lines.size) {
                logical.setLength(logical.length - 1)
                i++
                logical.append(lines[i].trimStart())
            }
            i++
            out += key(logical.toString()) to start + 1
        }
        return out
    }

    /** True when [line] ends in an odd number of backslashes. */
    private fun continues(line: String): Boolean = (line.length - line.trimEnd('\\').length) % 2 == 1

    /** The key of one logical entry: up to the first unescaped `=`, `:` or whitespace. */
    private fun key(entry: String): String {
        val key = StringBuilder()
        var i = 0
        while (i < entry.length) {
            val c = entry[i]
            if (c == '=' || c == ':' || c.isWhitespace()) break
            if (c == '\\' && i + 1 < entry.length) {
                val e = entry[i + 1]
                if (e == 'u' && i + 6 <= entry.length) {
                    entry.substring(i + 2, i + 6).toIntOrNull(16)?.let { key.append(it.toChar()); i += 6; continue }
                }
                key.append(
                    when (e) {
                        't' -> '\t'
                        'n' -> '\n'
                        'r' -> '\r'
                        'f' -> '\u000c'
                        else -> e
                    },
                )
                i += 2
                continue
            }
            key.append(c)
            i++
        }
        return key.toString()
    }
}
