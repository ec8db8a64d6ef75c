/*
 * Tests ReadmeVerifier on README code claims against web/package.json and scripts/setup.sh, with
 * the make-target lookup returning nothing.
 */
package com.altatix.codemap.readme

import com.altatix.client.readme.ReadmeClaim
import com.altatix.client.readme.ReadmeClaims
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class ReadmeVerifierTest {

    private val files = mapOf(
        "web/package.json" to """{ "scripts": { "build": "vite build", "test": "vitest" } }""",
        "scripts/setup.sh" to "echo setup",
    )
    private val verifier = ReadmeVerifier({ files.keys.toList() }, files::get) { _, _ -> emptySet() }

    @Test
    fun keepsTheClaimsThatHoldAndFlagsTheOnesThatDoNot() {
        val report = verifier.verify(
            ReadmeClaims(
                "README.md",
                listOf(
                    ReadmeClaim(3, "cd web\nnpm run build"),
                    ReadmeClaim(8, "./scripts/setup.sh\ncd web && npm run tests"),
                ),
            ),
        )
        val finding = report.findings.single()
        assertEquals(10, finding.line)
        assertEquals("script", finding.kind)
        assertEquals("cd web && npm run test", finding.replacement)
        assertEquals(mapOf("cd" to 2, "script" to 2, "file" to 1), report.checked)
    }
}
