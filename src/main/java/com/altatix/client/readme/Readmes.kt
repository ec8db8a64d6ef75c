package com.altatix.client.readme

/** A diagram that failed to render, the error and the text around it, to be fixed. */
data class DiagramFix(val source: String, val error: String, val context: String)

/** A fixed diagram and a note on what was changed. */
data class DiagramFixed(val source: String, val note: String)

/** A command a README (or a Makefile's help) says to run, on its line. */
data class ReadmeClaim(val line: Int, val command: String)

/** The commands a file claims work. */
data class ReadmeClaims(val path: String, val claims: List<ReadmeClaim>)

/** A claim of a README that does not hold, with what to write instead. */
data class ReadmeFinding(val line: Int, val kind: String, val text: String, val message: String, val replacement: String? = null)
