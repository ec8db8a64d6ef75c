package com.altatix.codemap.overview.parse

object Placeholders {
    /**
     * Reads `${NAME}` and `${NAME:default}` out of the given lines, skipping lines that start with
     * `#`. One entry per name: a `${NAME}` use wins over any `${NAME:default}` of the same name.
     */
    fun read(lines: List<String>): List<Placeholder> {
        val out = mutableListOf<Placeholder>()
        for ((i, line) in lines.withIndex()) {
            if (line.trimStart().startsWith("#")) continue
            var at = line.indexOf("\${")
            while (at >= 0) {
                var end = at + 2
                // Only upper-case letters, digits and `_` extend a name, so `${word}` ends with an
                // empty name and is rejected below.
                while (end < line.length && (line[end].isUpperCase() || line[end].isDigit() || line[end] == '_')) end++
                val name = line.substring(at + 2, end)
                val after = line.getOrNull(end)
                // `${NAME}` or `${NAME:default}` - and not `${NAME*3}` or `${word}`, which read much
            // the same in a template string.
            if (name.length >= 2 && name[0].isLetter() && (after == '}' || after == ':')) {
                    // Lines are reported 1-based.
                    out += Placeholder(name, i + 1, optional = after == ':')
                }
                at = line.indexOf("\${", end)
            }
        }
        // A required use wins; among ties `minBy` keeps the earliest line.
        return out.groupBy { it.name }.values.map { rows -> rows.minBy { if (it.optional) 1 else 0 } }
    }
}
