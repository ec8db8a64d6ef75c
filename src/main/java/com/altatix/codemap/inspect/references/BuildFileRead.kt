package com.altatix.codemap.inspect.references

/** The outcome of reading one build file: its dependencies, plus the entries that could not be read. */
data class BuildFileRead(
    val path: String,
    val dependencies: List<Dependency>,
    val unread: List<String> = emptyList(),
)
