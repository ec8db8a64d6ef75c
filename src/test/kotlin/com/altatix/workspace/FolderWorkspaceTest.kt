/*
 * Tests FolderWorkspace over a two-package Kotlin sample: file tree, outline, call graph with
 * confidence labels, type links, entry points, search, line reads, usages and change detection.
 */
package com.altatix.workspace

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FolderWorkspaceTest {

    @TempDir
    lateinit var dir: Path

    private fun write(path: String, text: String) =
        dir.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")

    @Test
    fun `indexes functions, calls, type links, entries and search`() {
        write("app/Main.kt", """
            package app
            import data.Repo
            fun main() {
                val repo = Repo(Db())
                repo.load(1)
                report(repo)
            }
            fun report(repo: Repo) = println(repo)
        """)
        write("data/Repo.kt", """
            package data
            class Db
            class Repo(val db: Db) {
                fun load(id: Int): String = check(id)
                private fun check(id: Int) = "row ${'$'}id"
                companion object { fun open() = Repo(Db()) }
            }
        """)
        // gen/ is gitignored and node_modules is expected to be skipped, so tree() lists neither.
        write(".gitignore", "gen/\n")
        write("gen/Made.kt", "fun made() = 1")
        write("node_modules/x/index.js", "function x() {}")
        val workspace = FolderWorkspace(dir)

        assertEquals(listOf(".gitignore", "app/Main.kt", "data/Repo.kt"), workspace.tree().files)
        // drop(1) skips the outline's first item; the rest follow Repo.kt's declarations in order.
        assertEquals(listOf("Repo", "load", "check", "open"), workspace.outline("data/Repo.kt").drop(1).map { it.name })

        // Symbol ids are file#name, so only the part after # is compared.
        val calls = workspace.graph().edges.map { "${it.from.substringAfter('#')}>${it.to.substringAfter('#')}:${it.confidence}" }.toSet()
        assertEquals(
            setOf(
                "main>Repo:receiver-type", "main>Db:unique-name", "main>Repo.load:unique-name", "main>report:same-owner",
                "Repo.load>Repo.check:same-owner", "Repo.open>Repo:receiver-type", "Repo.open>Db:receiver-type",
            ),
            calls,
        )
        assertEquals(
            setOf("Repo" to "import", "Db" to "unique-name"),
            workspace.typeLinks().filter { it.from == "app/Main.kt" }.map { it.name to it.confidence }.toSet(),
        )
        val entry = workspace.entries().single()
        // main reaches 5 symbols: Repo, Db, Repo.load and report directly, and Repo.check through
        // load.
        assertEquals("app/Main.kt#main" to 5, entry.symbolId to entry.reach)

        val hit = workspace.search("row id", limit = 3).hits.first()
        assertEquals("data/Repo.kt#Repo.check", hit.symbolId)
        // The returned text keeps the class-body indent that trimIndent leaves.
        assertEquals("    private fun check(id: Int) = \"row \$id\"", workspace.lines(hit.file, hit.startLine, hit.endLine)?.text)
        val usages = workspace.fileUsages("data", detail = true)
        assertEquals(listOf("app/Main.kt") to 5, usages.files.map { it.file } to usages.total)

        val before = workspace.status().snapshot
        // Waits just over two seconds before adding More.kt, then expects a new snapshot and an
        // incoming edge from more to report.
        Thread.sleep(2_100)
        write("app/More.kt", "fun more() = report(data.Repo.open())")
        assertNotEquals(before, workspace.status().snapshot)
        assertTrue(workspace.edges("app/Main.kt#report", incoming = true).any { it.from == "app/More.kt#more" })
    }
}
