package com.altatix.client.datatree

/** A data file's text (JSON, YAML, TOML…), as the page sends it to be read. */
data class DataText(val text: String)

/** A key or item of a data file, on its line, with its value or children. */
data class DataNode(
    val key: String?,
    val line: Int,
    val type: String,
    val value: String? = null,
    val children: List<DataNode> = emptyList(),
)

/** A data file read as a tree. */
data class DataTree(val roots: List<DataNode>, val parsed: Boolean)
