package com.altatix.codemap.inspect.built

import com.altatix.client.response.block.ListBlock
import com.altatix.codemap.DefaultCodeMapManager
import com.altatix.workspace.FolderWorkspace
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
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
        write(folder, "app/Loader.kt", "import kotlinx.coroutines.withContext\n\nclass Loader {\n    fun load(): Widget = WidgetFactory().create()\n}\n")
        val workspace = FolderWorkspace(folder)
        DefaultCodeMapManager.create(
            dataDir = Files.createDirectories(dir.resolve("data")),
            workspace = workspace,
            entries = { workspace.entries() },
            models = null,
            review = null,
        ) { _, _, _, _ -> null }.use { manager ->
            val built = manager.inspect("app", folder = true, section = "built", stale = false).sections
            val rows = built.filterIsInstance<ListBlock>().single().rows
            // One file each: the pattern domain comes before systems.
            assertEquals(listOf("factory", "structured-concurrency"), rows.map { it.id })
        }
    }

    private fun write(folder: Path, path: String, text: String) {
        folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)
    }
}
