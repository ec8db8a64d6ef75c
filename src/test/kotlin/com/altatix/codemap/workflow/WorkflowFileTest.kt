/*
 * Tests WorkflowFile.picture, which maps a GitHub workflow's jobs to their steps and uses a
 * ReadmeVerifier to flag run commands that do not hold in the folder.
 */
package com.altatix.codemap.workflow

import com.altatix.client.workflow.WorkflowText
import com.altatix.codemap.readme.ReadmeVerifier
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.make.MakeTargets
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class WorkflowFileTest {
    @Test
    fun `a workflow's picture holds its steps, names and what does not hold`() {
        val workflow = """
            name: CI
            on: [push]
            jobs:
              test:
                runs-on: ubuntu-latest
                steps:
                  - uses: actions/checkout@v4
                  - name: Run tests
                    run: make check
                  - run: ./scripts/lint.sh
        """.trimIndent()
        val files = mapOf(".github/workflows/ci.yml" to workflow, "Makefile" to "test:\n\tgo test ./...\n")
        val read: (String) -> String? = files::get
        // The verifier's target lookup reads Makefile target names through the make grammar, which
        // gives only test here.
        val verifier = ReadmeVerifier(files = { files.keys.toList() }, readFile = read) { _, text ->
            MakeTargets.read(SyntaxParser.parse("make", text)).map { it.name }.toSet()
        }

        val picture = runBlocking { WorkflowFile({ files.keys.toList() }, read, verifier).picture(WorkflowText(".github/workflows/ci.yml", workflow)) }

        assertEquals(listOf("actions/checkout", null, null), picture.steps.getValue("test").map { it.uses })
        assertEquals(listOf(9 to "make check", 10 to "./scripts/lint.sh"), picture.findings.map { it.line to it.text })
    }
}
