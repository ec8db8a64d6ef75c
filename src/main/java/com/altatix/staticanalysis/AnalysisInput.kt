package com.altatix.staticanalysis

import java.nio.file.Path

/** One file to analyse: its text as [lines], and the 1-based line numbers to report on. */
data class ChangedFile(val path: String, val lines: List<String>, val changed: Set<Int>)

/** The files to analyse and the repository [root] they sit in (for per-repository config). */
data class AnalysisInput(val files: List<ChangedFile>, val root: Path)

/** One thing an analyzer flags: the [rule] it broke, where, and how bad ([severity]: blocker, concern or question). */
data class StaticFinding(
    val analyzer: String,
    val rule: String,
    val title: String,
    val file: String,
    val line: Int,
    val message: String,
    val severity: String,
)

/** A rule a built-in analyzer can report, under its [id]. */
data class AnalyzerRule(val id: String, val analyzer: String, val title: String, val severity: String)
