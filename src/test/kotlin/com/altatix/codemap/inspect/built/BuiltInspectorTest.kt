package com.altatix.codemap.inspect.built

import com.altatix.client.response.block.ListBlock
import com.altatix.codemap.managerOver
import com.altatix.codemap.write
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuiltInspectorTest {

    @Test
    fun findsTheTopicsOfAFolder(@TempDir dir: Path) = runBlocking<Unit> {
        val folder = dir.resolve("project")
        write(folder, "app/WidgetFactory.kt", "class WidgetFactory {\n    fun create(): Widget = Widget()\n}\n")
        write(folder, "app/Widget.kt", "class Widget {\n    fun show(): String = \"widget\"\n}\n")
        // The withContext import is the only thing that puts Loader under structured concurrency;
        // WidgetFactory gives the factory topic.
        write(folder, "app/Loader.kt", "import kotlinx.coroutines.withContext\n\nclass Loader {\n    fun load(): Widget = WidgetFactory().create()\n}\n")
        managerOver(folder, dir.resolve("data")).use { manager ->
            val built = manager.inspect("app", folder = true, section = "built", stale = false).sections
            // The section holds a single list, with one row per topic.
            val rows = built.filterIsInstance<ListBlock>().single().rows
            // One file each: the pattern domain comes before systems.
            assertEquals(listOf("factory", "structured-concurrency"), rows.map { it.id })
        }
    }
}
