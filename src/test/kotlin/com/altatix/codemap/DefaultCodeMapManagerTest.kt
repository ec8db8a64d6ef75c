package com.altatix.codemap

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultCodeMapManagerTest {

    @Test
    fun mapsModulesFilesAndPathsFromTheCalls(@TempDir dir: Path) = runBlocking<Unit> {
        val folder = dir.resolve("project")
        write(folder, "app/Main.kt", "fun main() {\n    Service().handle()\n}\n")
        write(folder, "app/Service.kt", "class Service {\n    fun handle() {\n        Store.record(\"x\")\n    }\n}\n")
        write(folder, "lib/Store.kt", "object Store {\n    fun record(value: String): Int = value.length\n}\n")
        managerOver(folder, dir.resolve("data")).use { manager ->
            val modules = manager.map("module")
            assertTrue(modules.nodes.map { it.id }.containsAll(listOf("module:app", "module:lib")))
            assertTrue(modules.edges.any { it.from == "module:app" && it.to == "module:lib" && it.calls > 0 })

            val card = assertNotNull(manager.file("app/Service.kt"))
            assertEquals(listOf("file:lib/Store.kt"), card.imports.map { it.to })
            assertEquals(listOf("file:app/Main.kt"), card.referencedBy.map { it.from })

            val path = assertNotNull(manager.path("app/Main.kt", "lib/Store.kt"))
            assertEquals(listOf("app/Main.kt", "app/Service.kt", "lib/Store.kt"), path.files)
            // No chain leads back, so the forward one is reported with a note.
            val back = assertNotNull(manager.path("lib/Store.kt", "app/Main.kt"))
            assertEquals(listOf("app/Main.kt", "app/Service.kt", "lib/Store.kt"), back.files)
            assertNotNull(back.note)
        }
    }
}
