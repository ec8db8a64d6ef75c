package com.altatix.codemap.health

import com.altatix.client.request.HealthRulingRequest
import com.altatix.codemap.DefaultCodeMapManager
import com.altatix.workspace.FolderWorkspace
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HealthServiceTest {

    @Test
    fun judgesTheFolderAndKeepsARuling(@TempDir dir: Path) = runBlocking<Unit> {
        val folder = dir.resolve("project")
        write(folder, "AGENTS.md", "# Rules\n\nRun `npm test` before you hand a change back.\n")
        write(folder, "package.json", """{ "name": "app", "scripts": { "test": "vitest" }, "devDependencies": { "vitest": "1.0.0" } }""")
        write(folder, "src/index.ts", "export function add(a: number, b: number): number {\n    return a + b\n}\n")
        val workspace = FolderWorkspace(folder)
        DefaultCodeMapManager.create(
            dataDir = Files.createDirectories(dir.resolve("data")),
            workspace = workspace,
            entries = { workspace.entries() },
            models = null,
            review = null,
        ) { _, _, _, _ -> null }.use { manager ->
            val health = manager.health()
            val rules = assertNotNull(health.cards.firstOrNull { it.id == "agent-rules@." })
            assertEquals(Stage.CONFIGURED.id, rules.stage)
            assertEquals("AGENTS.md", rules.evidence.first().file)
            val owners = assertNotNull(health.cards.firstOrNull { it.id == "codeowners@." })
            assertEquals(Stage.ABSENT.id, owners.stage)

            val ruled = manager.rule(HealthRulingRequest(owners.id, Rulings.NOT_APPLICABLE, note = "One person owns it all."))
            assertEquals(Rulings.NOT_APPLICABLE, ruled.cards.first { it.id == owners.id }.ruling?.verdict)
        }
    }

    private fun write(folder: Path, path: String, text: String) {
        folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)
    }
}
