package com.altatix.staticanalysis

/** One analysis engine. */
interface StaticAnalyzer {
    /** `syntax`, `patterns`, `secrets`, `linter` or `opengrep`. */
    val id: String

    /** The display name, when the caller has none of its own. */
    val name: String

    /** Whether this analyzer reads the file at [path]. */
    fun appliesTo(path: String): Boolean

    /** A fingerprint of everything that decides the answers (engine, rules, the repository's config). */
    fun stamp(input: AnalysisInput): String

    /** The findings in [input]'s files (only those it [appliesTo]); remarks on the run go to [note]. */
    fun analyze(input: AnalysisInput, note: (String) -> Unit): List<StaticFinding>
}
