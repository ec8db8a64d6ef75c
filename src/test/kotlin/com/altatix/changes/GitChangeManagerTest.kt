package com.altatix.changes

import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitChangeManagerTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `reviews the files and functions changed between two commits and in the working tree`() = runBlocking {
        Git.init().setDirectory(dir.toFile()).call().use { git ->
            dir.resolve("Calc.kt").writeText("class Calc {\n    fun add(a: Int) = a + 1\n    fun sub(a: Int) = a - 1\n}\n")
            dir.resolve("Old.kt").writeText("fun old() = 1\n")
            git.add().addFilepattern(".").call()
            git.commit().setMessage("first").call()
            dir.resolve("Calc.kt").writeText("class Calc {\n    fun mul(a: Int) = a * 2\n\n    fun add(a: Int) = a + 1\n}\nfun top() = Calc().add(2)\n")
            git.rm().addFilepattern("Old.kt").call()
            git.add().addFilepattern(".").call()
            git.commit().setMessage("second").call()
        }
        val changes = GitChangeManager(dir)

        val review = changes.review("HEAD~1", "HEAD")
        assertEquals(listOf("Calc.kt:modified", "Old.kt:deleted"), review.changedFiles.map { "${it.path}:${it.status}" })
        val functions = changes.diff(review.base.rev, review.head.rev, "Calc.kt", null).functions
        assertEquals(
            setOf("Calc.mul:added:2", "top:added:6", "Calc.sub:removed:null"),
            functions.map { "${it.name}:${it.status}:${it.headStart}" }.toSet(),
        )

        dir.resolve("Calc.kt").writeText("class Calc {\n    fun mul(a: Int) = a * 3\n}\n")
        val working = changes.review(null, null)
        assertEquals(null to "Calc.kt", working.head.sha to working.changedFiles.single().path)
        assertEquals(
            listOf("Calc.mul:modified", "Calc.add:removed", "top:removed"),
            changes.diff(working.base.rev, working.head.rev, "Calc.kt", null).functions.map { "${it.name}:${it.status}" },
        )
    }

    @Test
    fun `a working-tree diff reads the changed file when the root is a folder inside the repository`() = runBlocking {
        val app = dir.resolve("app").also { it.toFile().mkdirs() }
        Git.init().setDirectory(dir.toFile()).call().use { git ->
            app.resolve("Calc.kt").writeText("class Calc {\n    fun add(a: Int) = a + 1\n}\n")
            git.add().addFilepattern(".").call()
            git.commit().setMessage("first").call()
        }
        app.resolve("Calc.kt").writeText("class Calc {\n    fun add(a: Int) = a + 2\n}\n")
        val changes = GitChangeManager(app)

        val working = changes.review(null, null)
        assertEquals(listOf("app/Calc.kt"), working.changedFiles.map { it.path })
        assertEquals(
            listOf("Calc.add:modified"),
            changes.diff(working.base.rev, working.head.rev, "app/Calc.kt", null).functions.map { "${it.name}:${it.status}" },
        )
    }
}
