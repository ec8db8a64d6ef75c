package com.altatix.staticanalysis

import com.altatix.linter.LinterAnalyzer
import com.altatix.staticanalysis.opengrep.OpenGrepAnalyzer
import com.altatix.staticanalysis.pattern.PatternAnalyzer
import com.altatix.staticanalysis.secrets.SecretsAnalyzer
import com.altatix.staticanalysis.syntax.SyntaxAnalyzer
import java.nio.file.Files
import java.time.Duration
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StaticAnalysisTest {
    @Test
    fun `planted secret, risky lines and the repository's rules`() = runBlocking {
        val root = Files.createTempDirectory("analysis")
        root.resolve(".wtfcode/lint").createDirectories().resolve("rules.yaml")
            .writeText("rules:\n  - id: no-print\n    title: Prints instead of logging\n    pattern: '\\bprint\\('\n    files: ['**.py']\n")
        val text = """
            import requests
            AWS_KEY = "AKIAZ3MQX7P2LR4TWQ5B"
            password = "changeme-later-please"
            def fetch(user):
                cur.execute("SELECT * FROM users WHERE name = '" + user + "'")
                print(requests.get("https://x", verify=False))
            total = (1,
        """.trimIndent()
        val lines = text.lines()
        val linter = LinterAnalyzer()
        val input = AnalysisInput(listOf(ChangedFile("app/fetch.py", lines, (1..lines.size).toSet())), root)
        val stamp = linter.stamp(input)
        val result = StaticAnalysis(listOf(SyntaxAnalyzer(), SecretsAnalyzer(), PatternAnalyzer(), linter, OpenGrepAnalyzer()), Duration.ofMinutes(1)).run(input)
        assertEquals(
            listOf(
                "syntax parse-error 7 Code that does not parse",
                "secrets aws-access-token 2 AWS access key: AKIA… (20 characters)",
                "patterns sql-built-from-strings 5 SQL built from strings",
                "patterns tls-verification-off 6 TLS certificate checks switched off",
                "linter no-print 6 Prints instead of logging",
            ),
            result.findings.map { "${it.analyzer} ${it.rule} ${it.line} ${it.message}" },
        )
        assertFalse(result.findings.any { "Z3MQ" in it.message })
        assertTrue(Analyzers.catalog().map { it.id }.containsAll(result.findings.filter { it.analyzer != "linter" }.map { it.rule }))
        if (System.getenv("PATH").orEmpty().split(':').none { Files.isExecutable(java.nio.file.Path.of(it, "opengrep")) }) {
            assertEquals(listOf("OpenGrep (data flow)"), result.failed)
        }
        root.resolve(".wtfcode/lint/rules.yaml").writeText("rules: []\n")
        assertTrue(linter.stamp(input) != stamp && !linter.appliesTo("app/fetch.py"))
    }
}
