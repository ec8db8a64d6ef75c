/*
 * Tests the code map's overview against a small Node shop project that manager() writes into a
 * temporary folder. It covers detected apps, stack, routes, CI, start steps, model-read parts,
 * hidden knowledge entries, git people, code patterns and AI-tool guide files. Each test that
 * needs a manager calls manager(), which writes the sample files before handing the folder to
 * managerOver, with a sibling data folder as its second path.
 */
package com.altatix.codemap.overview

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.codemap.DefaultCodeMapManager
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.knowledge.EntryFiles
import com.altatix.codemap.knowledge.KnowledgeEntry
import com.altatix.codemap.knowledge.ReadEntries
import com.altatix.codemap.managerOver
import com.altatix.codemap.write
import com.altatix.git.GitCommitStore
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.llm.start

class OverviewServiceTest {
    @TempDir
    lateinit var dir: Path

    private val folder: Path get() = dir.resolve("shop")

    /**
     * Defaults to no AI models and GitCommitStore.NONE, so parts stay unread and git history is
     * only used where a test passes GitCommitStore.GIT.
     */
    private fun manager(models: AiModels? = null, commits: GitCommitStore = GitCommitStore.NONE): DefaultCodeMapManager {
        write(folder, "README.md", "# Shop\n\nShop sells house plants to people who keep them.\n")
        write(
            folder, "package.json",
            """{ "name": "shop", "scripts": { "start": "node src/server.js", "test": "vitest run" }, "dependencies": { "express": "^4.19.0" } }""",
        )
        write(folder, "Dockerfile", "FROM node:20-alpine\nCOPY . .\nEXPOSE 3000\nCMD [\"node\", \"src/server.js\"]\n")
        write(
            folder, ".github/workflows/ci.yml",
            "name: CI\non: [pull_request]\njobs:\n  test:\n    runs-on: ubuntu-latest\n    steps:\n      - uses: actions/setup-node@v4\n      - run: npm test\n",
        )
        write(folder, "src/server.js", "const express = require('express')\nconst app = express()\napp.get('/api/orders', (req, res) => res.json([]))\napp.listen(3000)\n")
        return managerOver(folder, dir.resolve("data"), models, commits)
    }

    @Test
    fun `the overview reads the stack, entry points, CI workflow and start steps`() = runBlocking<Unit> {
        manager().use { manager ->
            val page = manager.overview()
            // The server kind and the javascript, express and docker stack are expected from
            // package.json's express dependency and the Dockerfile together; the start command
            // matches the Dockerfile's CMD.
            val app = page.apps.single()
            assertEquals("server", app.kind)
            assertEquals(listOf("javascript", "express", "docker"), app.stack.map { it.id })
            assertEquals("node src/server.js", app.container?.start)
            assertEquals(listOf("GET /api/orders"), page.entryGroups.single { it.kind == "routes" }.entries)
            val ci = page.pipeline.single()
            assertEquals(listOf("pull request"), ci.triggers)
            // setup-node is tagged node and npm test is tagged tests; the contribute commands come
            // out as npm start and npm test, one for each package.json script.
            assertEquals(listOf("node", "tests"), ci.jobs.single().steps.map { it.id })
            assertEquals(listOf("npm start", "npm test"), page.contribute.mapNotNull { it.command })
            // With no models configured, every part is expected to report state none.
            assertEquals(setOf("none"), page.parts.values.map { it.state }.toSet())
        }
    }

    @Test
    fun `a part is read by the model, its citations resolved to the lines, and kept`() = runBlocking<Unit> {
        // start(0) runs the stub model server on a free port; the finally block stops it even when
        // the wait times out.
        val server = start(0)
        try {
            val models = AiModels(AiSettings("openai", "main", "light", true), "http://127.0.0.1:${server.address.port}/v1", null)
            manager(models).use { manager ->
                manager.explainOverview("product")
                // explainOverview only starts the reading, so the test polls overview() every 100
                // ms until the product part is ready, failing after 60 seconds.
                val page = withTimeout(60_000) {
                    var page = manager.overview()
                    while (page.parts.getValue("product").state != "ready") page = manager.overview().also { delay(100) }
                    page
                }
                val said = page.problem.first()
                assertEquals("Shop sells house plants to people who keep them.", said.text)
                assertEquals(listOf(Triple("README.md", 3, 3)), said.evidence.map { Triple(it.file, it.startLine, it.endLine) })
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a part read again keeps an entry hidden that its reading had written`() {
        val files = EntryFiles(dir.resolve("knowledge"))
        val entry = KnowledgeEntry(
            id = "rule-echo-nothing", kind = "rule", title = "echo nothing", origin = "read", source = "guides",
            statements = listOf(SummaryStatement(text = "echo nothing.")),
        )
        // The stored copy is hidden while the fresh one from the reading is not; keep must carry
        // hidden over to the entry with the same id.
        files.write(root = "/shop", entry = entry.copy(hidden = true))

        ReadEntries.keep(files = files, root = "/shop", part = "guides", fresh = listOf(entry))

        assertEquals(listOf(true), files.read("/shop").map { it.hidden })
    }

    @Test
    fun `people come from the git history, patterns from the code, guides from the AI tools' files`() = runBlocking<Unit> {
        write(folder, "CLAUDE.md", "# Rules\n\nRun the tests before you push.\n")
        write(folder, "src/backoff.js", "class Backoff {\n  next(tries) {\n    return 2 ** tries\n  }\n}\n\nmodule.exports = { Backoff }\n")
        // The repository is created and committed after the manager is built, so the test expects
        // history to be read when overviewPeople is called rather than when the manager starts.
        manager(commits = GitCommitStore.GIT).use { manager ->
            Git.init().setDirectory(folder.toFile()).call().use { git ->
                git.add().addFilepattern(".").call()
                git.commit().setAuthor("Ada", "ada@example.com").setMessage("First").call()
            }
            val people = assertNotNull(manager.overviewPeople())
            assertEquals(listOf("Ada"), people.byApp.getValue(".").top.map { it.name })
            // The Backoff class, whose next returns 2 ** tries, is expected to show as the retry
            // pattern.
            assertEquals(listOf("retry"), manager.overviewPatterns().map { it.id })
            assertEquals("# Rules\n\nRun the tests before you push.\n", manager.overviewGuide("CLAUDE.md"))
            // README.md is not an AI tool's file, so overviewGuide gives null for it.
            assertNull(manager.overviewGuide("README.md"))
        }
    }
}
