package com.altatix.projectmodel.python

/** PEP 508 dependency strings, as written in `pyproject.toml` and `requirements*.txt`. */
object Requirements {
    private val NAME = Regex("""^([A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)\s*(\[[^\]]*])?\s*(.*)$""")
    private val REST = Regex("""^(|[;@(].*|(===|~=|==|!=|<=|>=|<|>)\s*\S.*)$""")

    /** One PEP 508 string (`Django[argon2]>=5 ; python_version<"3.12"`); null when it isn't one. */
    fun of(spec: String): Requirement? {
        val match = NAME.matchEntire(spec.trim()) ?: return null
        if (!REST.matches(match.groupValues[3].trim())) return null
        return Requirement(match.groupValues[1], 0)
    }

    /** The requirements of a `requirements*.txt`, skipping comments, options (`-r`, `-e`, `--…`) and blanks. */
    fun parse(text: String): List<Requirement> = text.lines().mapIndexedNotNull { index, line ->
        val written = line.substringBefore(" #").trim()
        if (written.isEmpty() || written.startsWith("#") || written.startsWith("-")) null
        else of(written)?.let { Requirement(it.name, index + 1) }
    }

    /** A required package by its [name] as written, at its 1-based [line] (0 when read from a single string). */
    class Requirement(val name: String, val line: Int)
}
