/*
 * Flags changed source lines that match per-rule regular expressions, one line at a time, with no
 * parsing. A rule applies to a file by its extension, and the analyzer applies to a file when any
 * rule does. For each file, `analyze` keeps the matching rules, walks the changed line numbers in
 * ascending order, skips lines that start like a comment, and emits one finding for each rule with
 * any matching regex. `stamp` hashes every rule id with its regex sources, so editing a pattern
 * changes it.
 */
package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalyzerRule
import com.altatix.staticanalysis.StaticAnalyzer
import com.altatix.staticanalysis.StaticFinding

/**
 * Text patterns over the lines of source files: SQL or shell commands built from strings, TLS
 * checks switched off, request data handed to `eval`. Comment lines are not read.
 */
class PatternAnalyzer : StaticAnalyzer {
    override val id = "patterns"
    override val name = "text patterns"

    override fun appliesTo(path: String): Boolean = RULES.any { it.reads(path) }

    override fun stamp(input: AnalysisInput): String =
        "patterns:" + RULES.joinToString("|") { "${it.rule.id}=${it.regexes.joinToString { r -> r.pattern }}" }.hashCode().toUInt().toString(16)

    override fun analyze(input: AnalysisInput, note: (String) -> Unit): List<StaticFinding> = input.files.flatMap { file ->
        val rules = RULES.filter { it.reads(file.path) }
        // Changed line numbers are 1-based. A number past the end of `lines` yields nothing
        // instead of throwing.
        file.changed.sorted().flatMap { n ->
            val line = file.lines.getOrNull(n - 1)?.takeUnless { COMMENT.containsMatchIn(it) } ?: return@flatMap emptyList()
            // A rule gives at most one finding per line, however many of its regexes match.
            rules.filter { rule -> rule.regexes.any { it.containsMatchIn(line) } }.map {
                // The rule title serves as both the title and the message.
                StaticFinding(id, it.rule.id, it.rule.title, file.path, n, it.rule.title, it.rule.severity)
            }
        }
    }

    /** A [rule] that flags a line of a file with one of the [extensions] when any of the [regexes] matches it. */
    internal class PatternRule(val rule: AnalyzerRule, val extensions: Set<String>, val regexes: List<Regex>) {
        fun reads(path: String): Boolean = path.substringAfterLast('/').substringAfterLast('.', "").lowercase() in extensions
    }

    internal companion object {
        /**
         * Only the line's start is checked, so code followed by a trailing comment is still read;
         * for example, "  # verify=False" is skipped, but "x(verify=False)  # ok" is flagged.
         */
        private val COMMENT = Regex("""^\s*(//|#|\*|/\*|--)""")
        private val CODE = setOf("js", "jsx", "mjs", "cjs", "ts", "tsx", "vue", "svelte", "py", "java", "kt", "kts", "scala", "groovy", "go", "rb", "php", "cs")
        /**
         * Between `select` and `from` no quote may appear, so the match stays inside one string
         * literal; for example, "SELECT id FROM users" matches.
         */
        private val SQL = """(?i)(select\s[^"'`]*\sfrom|insert\s+into|update\s+\w+\s+set|delete\s+from)\b"""

        /**
         * Each pattern string is compiled once, when `RULES` is built.
         */
        private fun rule(id: String, title: String, severity: String, extensions: Set<String>, vararg regexes: String) =
            PatternRule(AnalyzerRule(id, "patterns", title, severity), extensions, regexes.map { Regex(it) })

        /**
         * Traced: `"SELECT * FROM t WHERE id=" + id` matches the first SQL regex, because the
         * quote, the `SELECT … FROM` part, the rest of the literal, the closing quote and `+`
         * follow each other.
         */
        val RULES: List<PatternRule> = listOf(
            rule(
                "sql-built-from-strings", "SQL built from strings", "concern", CODE,
                """"\s*$SQL[^"]*"\s*\+""",
                """'\s*$SQL[^']*'\s*\+""",
                """\bf"\s*$SQL[^"]*\{""",
                """\bf'\s*$SQL[^']*\{""",
                """`\s*$SQL[^`]*\$\{""",
                """"\s*$SQL[^"]*\$\{?[A-Za-z_]""",
                """"\s*$SQL[^"]*"\s*(%\s*[\w(]|\.format\()""",
                """'\s*$SQL[^']*'\s*(%\s*[\w(]|\.format\()""",
            ),
            rule(
                "shell-built-from-strings", "Shell command built from strings", "concern", CODE,
                """\bsubprocess\.\w+\(.*\bshell\s*=\s*True""",
                """\bos\.(system|popen)\(\s*(f["']|[^"')]*\+|["'][^"']*["']\s*(%|\+|\.format))""",
                """\bexec(Sync)?\(\s*(`[^`]*\$\{|["'][^"']*["']\s*\+)""",
                """\bRuntime\.getRuntime\(\)\.exec\(\s*("[^"]*"\s*\+|"[^"]*\$)""",
                """\bexec\.Command\(\s*"(sh|bash)"\s*,\s*"-c"\s*,\s*[^")]*\+""",
            ),
            rule(
                "tls-verification-off", "TLS certificate checks switched off", "blocker", CODE,
                """\bverify\s*=\s*False\b""",
                """\bInsecureSkipVerify\s*:\s*true\b""",
                """\brejectUnauthorized\s*:\s*false\b""",
                """NODE_TLS_REJECT_UNAUTHORIZED['"]?\s*\]?\s*=\s*['"]?0""",
                """\bssl\._create_unverified_context\b|\bCERT_NONE\b|\bcheck_hostname\s*=\s*False\b""",
                """\b(ALLOW_ALL_HOSTNAME_VERIFIER|NoopHostnameVerifier|InsecureTrustManagerFactory)\b""",
                """\bhostnameVerifier\s*\{\s*_\s*,\s*_\s*->\s*true\s*}""",
                """CURLOPT_SSL_VERIFYPEER\s*,\s*(false|0)\b""",
            ),
            rule(
                "eval-of-request-data", "Request data passed to eval", "blocker", CODE,
                """\b(eval|exec|Function)\s*\(.*\b(req|request)\.(body|query|params|args|form|json|data|GET|POST|values)\b""",
            ),
        )
    }
}
