/*
 * Tests a repository built in a temporary folder through the commit helper: tracked files found
 * from a subfolder, commit history read through GitHistoryCache, and a GitIgnoreReport over the
 * ignore rules and the tracked files.
 */
package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitRepositoryTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Writes each file, creating its folders, stages it, and commits everything under one author,
     * so the email check holds for every commit.
     */
    private fun commit(git: Git, message: String, vararg files: Pair<String, String>) {
        for ((path, text) in files) {
            dir.resolve(path).also { it.parent.createDirectories() }.writeText(text)
            git.add().addFilepattern(path).call()
        }
        git.commit().setMessage(message).setAuthor(PersonIdent("Ann", "ann@example.com")).call()
    }

    @Test
    fun `reads history, tracked files and what a gitignore does`() = runBlocking {
        Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call().use { git ->
            commit(git, "First", "app/Main.kt" to "fun main() {}\n", "debug.log" to "x")
            commit(git, "Second (#2)\n\nbody", "app/Util.kt" to "fun util() {}\n")
        }
        // build/out.class and keep.log are written after the commits, so they exist on disk but
        // are not tracked.
        Files.createDirectories(dir.resolve("build"))
        dir.resolve("build/out.class").writeText("x")
        dir.resolve("keep.log").writeText("x")

        assertEquals(setOf("app/Main.kt", "debug.log", "app/Util.kt"), GitRepository.find(dir.resolve("app"))!!.use { it.tracked() })

        val history = coroutineScope { GitHistoryCache(this, commitsSource = GitCommitStore.GIT).history(dir.toString(), 30) }!!
        assertEquals("main", history.branch)
        // Subjects take only the first line of a message, newest first; the Second commit lists
        // only the file it added.
        assertEquals(listOf("Second (#2)", "First"), history.commits.map { it.subject })
        assertEquals(listOf("app/Util.kt"), history.commits.first().files.map { it.path })
        assertTrue(history.commits.all { it.mainline && !it.merge && it.email == "ann@example.com" })

        val report = GitIgnoreReport(dir).read(".gitignore", "# logs\n*.log\n!keep.log\nbuild/\n", GitRepository.find(dir)!!.use { it.tracked() })
        assertEquals(listOf(2, 3, 4), report.rules.map { it.line })
        assertEquals(listOf(2 to 0, 1 to 0, 0 to 1), report.rules.map { it.files to it.folders })
        // debug.log is tracked yet matched by *.log; keep.log is re-included by the ! rule.
        assertEquals(listOf("debug.log"), report.trackedIgnored)
        assertEquals(listOf("keep.log"), report.unignored)
        assertEquals(listOf("build/"), report.rules[2].examples)
    }
}
