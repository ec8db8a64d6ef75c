package com.altatix.codemap.health.findings

import com.altatix.astgrep.AstGrep
import com.altatix.astgrep.Pattern
import com.altatix.codemap.CodeMap
import com.altatix.codemap.health.catalog.WeedCatalog
import com.altatix.linter.LinterAnalyzer
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.StaticAnalysis
import com.altatix.staticanalysis.StaticAnalyzer
import com.altatix.staticanalysis.opengrep.OpenGrepAnalyzer
import com.altatix.staticanalysis.pattern.PatternAnalyzer
import com.altatix.staticanalysis.secrets.SecretsAnalyzer
import com.altatix.staticanalysis.syntax.SyntaxAnalyzer

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.coroutineScope

/**
 * Runs static analyzers and ast-grep catalog patterns over code files and keeps the resulting
 * findings in memory.
 */
class CodeFindings(
    /** Analyzers run on individual files. */
    internal val perFile: List<StaticAnalyzer> = listOf(
        SyntaxAnalyzer(),
        PatternAnalyzer(),
        SecretsAnalyzer(),
        LinterAnalyzer(),
    ),
    /** Analyzers run across the whole file set. */
    internal val acrossFiles: List<StaticAnalyzer> = listOf(OpenGrepAnalyzer()),
) {
    /** Cached findings by key. */
    internal val kept = ConcurrentHashMap<String, Pair<String, List<CodeFinding>>>()

    /** A single cached findings entry, cleared together with [kept]. */
    internal val flows =
        AtomicReference<Pair<String, List<CodeFinding>>?>(null)

    /** Number of entries in [kept]. */
    val size: Int
        get() = kept.size

    /**
     * Empties both caches; the hit and load counters are left as they are.
     */
    fun clear() {
        kept.clear()
        flows.set(null)
    }

    /**
     * clear() never resets these counters, so they keep counting across cleared caches.
     */
    internal val hits = AtomicLong()
    internal val loads = AtomicLong()

    /** Value of the [hits] counter. */
    val answered: Long
        get() = hits.get()

    /** Value of the [loads] counter. */
    val read: Long
        get() = loads.get()

    /** Runs a findings pass over [map] inside a coroutine scope. */
    suspend fun find(
        map: CodeMap,
        root: Path?,
        read: (String) -> String?,
    ): FindingsRun = root?.let { coroutineScope(CodeFindingsFindClosure2(map, this, it, read)) }
        ?: FindingsRun(emptyList(), emptyList(), 0, 0, emptyList(), listOf("No folder is open, so nothing was analyzed."))

    internal suspend fun analyze(
        analyzers: List<StaticAnalyzer>,
        files: List<ChangedFile>,
        root: Path,
        failed: MutableCollection<String>,
        notes: MutableCollection<String>,
    ): List<CodeFinding> {
        // With no files or no analyzers, nothing runs and nothing is added to failed or notes.
        if (files.isEmpty() || analyzers.isEmpty()) return emptyList()
        val analysis = StaticAnalysis(analyzers, TIMEOUT)
        val findings = analysis.run(AnalysisInput(files, root))
        // Collect analyzer failures and notes into the caller's collections.
        failed.addAll(findings.failed)
        notes.addAll(findings.notes)
        // Path to its lines; a finding in a file that was not passed in gets an empty snippet.
        val lines = files.associate { it.path to it.lines }
        return findings.findings.map { f ->
            // Secrets findings keep the analyzer's message; others show the trimmed source line.
            val snippet =
                if (f.analyzer == "secrets") {
                    f.message
                } else {
                    lines[f.file]?.getOrNull(f.line - 1)?.trim().orEmpty()
                }
            CodeFinding(f.analyzer, f.rule, f.title, f.file, f.line, snippet, f.severity)
        }
    }

    /** Wraps a whole file's text as a changed file with every line marked. */
    internal fun whole(path: String, text: String): ChangedFile {
        // Every line is marked as changed. String.lines() keeps a trailing empty line, so "a\nb\n"
        // gives 3 lines marked 1..3, and empty text gives one line marked 1.
        val lines = text.lines()
        return ChangedFile(path, lines, (1..lines.size).toSet())
    }

    /**
     * Matches the catalog's ast-grep patterns for [language] against [text]; weeds with hints are
     * only tried when one of the hints occurs in the text. Unparseable text or patterns yield no
     * findings.
     */
    internal fun patterns(path: String, language: String, text: String): List<CodeFinding> {
        // Hints are a cheap substring filter run before any parse; a weed without patterns is
        // never tried.
        val weeds = WeedCatalog.of(language).filter { w ->
            w.patterns.isNotEmpty() && (w.hints.isEmpty() || w.hints.any { text.contains(it) })
        }
        if (weeds.isEmpty()) return emptyList()
        // Text the grammar cannot take ends the file with no findings rather than an error.
        val grep = runCatching { AstGrep(language, text) }.getOrNull() ?: return emptyList()
        val lines = text.lines()
        // A pattern that fails to compile or match adds nothing. Patterns of one weed hitting the
        // same start line give one finding, but two weeds on one line give two.
        return weeds.flatMap { weed ->
            weed.patterns
                .flatMap { pattern ->
                    runCatching { grep.findAll(Pattern.compile(language, pattern)).toList() }
                        .getOrDefault(emptyList())
                }
                .map { it.node.startLine }
                .distinct()
                .map { n ->
                    CodeFinding(
                        ASTGREP,
                        weed.patternRule,
                        weed.title,
                        path,
                        n,
                        lines.getOrNull(n - 1)?.trim().orEmpty(),
                        "question",
                    )
                }
        }
    }

    companion object {
        const val ASTGREP = "astgrep"

        /** Display names of the analysis tools by analyzer id. */
        internal val TOOLS = mapOf(
            "syntax" to "syntax rules (Tree-sitter)",
            "patterns" to "text patterns",
            "secrets" to "gitleaks (secret rules)",
            "opengrep" to "OpenGrep (data flow)",
            "linter" to "this repository's rules (.wtfcode/lint)",
        )

        internal val ANALYZED = setOf("code", "test", "config", "infra")

        internal const val MAX_LINES = 20000
        internal const val BATCH = 64
        /**
         * Each StaticAnalysis built in analyze gets this timeout.
         */
        private val TIMEOUT: Duration = Duration.ofMinutes(3L)
    }
}
