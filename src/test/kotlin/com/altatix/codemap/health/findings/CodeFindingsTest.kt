package com.altatix.codemap.health.findings

import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

class CodeFindingsTest {
    @Test
    fun `a planted secret, risky lines, a parse error and the repository's own rule`() = runBlocking {
        val root = Files.createTempDirectory("findings")
        val rules = root.resolve(".wtfcode/lint").createDirectories().resolve("rules.yaml")
        rules.writeText("rules:\n  - id: no-print\n    title: Prints instead of logging\n    pattern: '\\bprint\\('\n    files: ['**.py']\n")
        val text = """
            import requests
            AWS_KEY = "AKIAZ3MQX7P2LR4TWQ5B"
            password = "changeme-later-please"
            def fetch(user):
                cur.execute("SELECT * FROM users WHERE name = '" + user + "'")
                print(requests.get("https://x", verify=False))
            total = (1,
        """.trimIndent()
        val file = MapFile("app/fetch.py", "python", 7, "h1", "code", "app", "app", 1)
        val map = CodeMap(
            root.toString(), "s1", mapOf(file.path to file), listOf("app"), emptyList(), emptyList(), emptyMap(), emptyList(),
            emptyList(), emptyList(), emptyList(), emptyList(),
        )
        val findings = CodeFindings()

        val run = findings.find(map, root) { text }

        assertEquals(
            listOf(
                "syntax parse-error 7 total = (1,",
                "patterns sql-built-from-strings 5 cur.execute(\"SELECT * FROM users WHERE name = '\" + user + \"'\")",
                "patterns tls-verification-off 6 print(requests.get(\"https://x\", verify=False))",
                "secrets aws-access-token 2 AWS access key: AKIA… (20 characters)",
                "linter no-print 6 print(requests.get(\"https://x\", verify=False))",
            ),
            run.findings.map { "${it.analyzer} ${it.rule} ${it.line} ${it.text}" },
        )
        assertFalse(run.findings.any { "Z3MQ" in it.text })
        if (System.getenv("PATH").orEmpty().split(':').none { Files.isExecutable(java.nio.file.Path.of(it, "opengrep")) }) {
            assertEquals(listOf("OpenGrep (data flow)"), run.failed)
        }

        // A changed rule changes the stamp, so the unchanged file is read again.
        rules.writeText("rules: []\n")
        assertEquals(listOf("syntax", "patterns", "patterns", "secrets"), findings.find(map, root) { text }.findings.map { it.analyzer })
    }
}
