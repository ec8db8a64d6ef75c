/*
 * Runs a fixed set of taint rules through the external `opengrep` engine and turns its JSON report
 * into findings. `analyze` writes `RULES` to a temporary YAML file, then has `run` start the
 * engine in the input root with that config and the applicable files. It reads the report's
 * `errors` as notes and its `results` as findings, titled from `catalog`. `stamp` joins the
 * engine's `--version` output with a hash of `RULES`, so changing either one changes the stamp.
 * Both temporary files are deleted in `finally` blocks, whether the scan succeeds or throws.
 */
package com.altatix.staticanalysis.opengrep

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalyzerRule
import com.altatix.staticanalysis.StaticAnalyzer
import com.altatix.staticanalysis.StaticFinding
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import tools.jackson.databind.json.JsonMapper
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Data-flow (taint) rules run across the whole file set by the `opengrep` engine found on PATH:
 * request data reaching `eval`, a SQL query or a shell. Without the engine the run fails with
 * "not installed"; nothing stands in for it.
 */
class OpenGrepAnalyzer : StaticAnalyzer {
    override val id = "opengrep"
    override val name = "OpenGrep (data flow)"

    /**
     * The extension is the text after the last dot of the last path segment, lowercased; for
     * example "web/App.TSX" gives "tsx", and "Makefile" gives "", which is never in `EXTENSIONS`.
     */
    override fun appliesTo(path: String): Boolean = path.substringAfterLast('/').substringAfterLast('.', "").lowercase() in EXTENSIONS

    /**
     * This starts the engine synchronously in the current directory just to read its version. The
     * rules' hash is printed as unsigned hex.
     */
    override fun stamp(input: AnalysisInput): String =
        "opengrep:" + (engine()?.let { run(listOf(it.path, "--version"), File(".")).trim() } ?: "not installed") + ":" +
            RULES.hashCode().toUInt().toString(16)

    override fun analyze(input: AnalysisInput, note: (String) -> Unit): List<StaticFinding> {
        // `StaticAnalysis` catches this error and records its message as a note, listing this
        // analyzer under `failed`.
        val engine = engine() ?: error("not installed (no `opengrep` on PATH)")
        val config = Files.createTempFile("opengrep-rules", ".yaml").toFile()
        try {
            config.writeText(RULES)
            // The engine runs in the input root, so relative file paths resolve against it.
            val output = run(
                listOf(engine.path, "scan", "--config", config.path, "--json", "--quiet", "--metrics=off") + input.files.map { it.path },
                input.root.toFile(),
            )
            val json = JSON.readTree(output)
            // Errors the engine reports become notes rather than a failure; an error without
            // `message` is noted as its whole JSON text.
            json["errors"]?.values()?.forEach { note(it["message"]?.asString() ?: it.toString()) }
            val titles = catalog().associate { it.id to it.title }
            // With no `results` key the scan yields no findings. A missing `check_id`, `path` or
            // `start.line` fails the whole analysis.
            return json["results"]?.values().orEmpty().map { result ->
                val rule = result["check_id"].asString().substringAfterLast('.')
                StaticFinding(
                    analyzer = id,
                    rule = rule,
                    title = titles[rule] ?: rule,
                    file = result["path"].asString().removePrefix("./"),
                    line = result["start"]["line"].asInt(),
                    message = result["extra"]?.get("message")?.asString() ?: rule,
                    severity = when (result["extra"]?.get("severity")?.asString()) {
                        "ERROR" -> "blocker"
                        "WARNING" -> "concern"
                        else -> "question"
                    },
                )
            }
        } finally {
            config.delete()
        }
    }

    /** Runs [command] in [dir] and returns what it printed; throws when it does not end in time or fails. */
    private fun run(command: List<String>, dir: File): String {
        // Output goes to a file rather than a pipe, so a large report cannot block the process
        // while `waitFor` is pending.
        val output = Files.createTempFile("opengrep-output", ".json").toFile()
        val process = ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(output).start()
        try {
            // After one minute without exit, the process is killed.
            if (!process.waitFor(1, TimeUnit.MINUTES)) process.destroyForcibly()
            // opengrep exits with 1 when it found something.
            check(process.exitValue() in 0..1) { "${command.first()} exited with ${process.exitValue()}" }
            return output.readText()
        } finally {
            // Interrupted or out of time, the engine is stopped rather than left running.
            process.destroyForcibly()
            // The output file is removed whether the read succeeded or not.
            output.delete()
        }
    }

    companion object {
        private val JSON = JsonMapper.builder().build()
        private val EXTENSIONS = setOf("py", "js", "jsx", "mjs", "cjs", "ts", "tsx")

        /** The `opengrep` executable on PATH, or null. */
        private fun engine(): File? = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "opengrep") }.firstOrNull { it.canExecute() }

        /** The rules handed to the engine (semgrep rule syntax). */
        private val RULES = """
            rules:
              - id: request-reaches-eval
                message: Request data reaches eval
                severity: ERROR
                languages: [python, javascript, typescript]
                mode: taint
                pattern-sources: [{pattern: request.${'$'}F}, {pattern: req.${'$'}F}]
                pattern-sinks: [{pattern: eval(...)}]
              - id: request-reaches-sql
                message: Request data reaches a SQL query
                severity: ERROR
                languages: [python, javascript, typescript]
                mode: taint
                pattern-sources: [{pattern: request.${'$'}F}, {pattern: req.${'$'}F}]
                pattern-sinks:
                  - patterns:
                      - pattern-either: [{pattern: "${'$'}DB.execute(${'$'}Q, ...)"}, {pattern: "${'$'}DB.query(${'$'}Q, ...)"}, {pattern: "${'$'}DB.raw(${'$'}Q, ...)"}]
                      - focus-metavariable: ${'$'}Q
              - id: request-reaches-shell
                message: Request data reaches a shell command
                severity: ERROR
                languages: [python, javascript, typescript]
                mode: taint
                pattern-sources: [{pattern: request.${'$'}F}, {pattern: req.${'$'}F}]
                pattern-sinks: [{pattern: os.system(...)}, {pattern: os.popen(...)}, {pattern: "${'$'}CP.exec(...)"}, {pattern: "${'$'}CP.execSync(...)"}]
        """.trimIndent()

        /** The rules' ids and titles, for the analyzers' catalog. */
        fun catalog(): List<AnalyzerRule> = YAMLMapper.builder().build().readTree(RULES)["rules"].values().map {
            // Every catalog entry is a "blocker", which matches the ERROR → "blocker" mapping,
            // since all three rules declare ERROR. The YAML is parsed again on each call.
            AnalyzerRule(it["id"].asString(), "opengrep", it["message"].asString(), "blocker")
        }
    }
}
