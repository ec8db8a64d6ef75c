package com.altatix.codemap.health.findings

/**
 * The outcome of one scan: the findings and the analyzers that reported.
 */
data class FindingsRun(
    val findings: List<CodeFinding>,
    /** The analyzers that reported. */
    val analyzers: List<String>,
    val files: Int,
    /** Files the analyzers read. */
    val read: Int,
    /** The analyzers that failed, by name. */
    val failed: List<String>,
    /** Notes on the run. */
    val notes: List<String>,
)
