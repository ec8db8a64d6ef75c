package com.altatix.codemap.health

import com.altatix.client.request.HealthRulingRequest
import com.altatix.codemap.managerOver
import com.altatix.codemap.write
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HealthServiceTest {

    @Test
    fun judgesTheFolderAndKeepsARuling(@TempDir dir: Path) = runBlocking<Unit> {
        val folder = dir.resolve("project")
        write(folder, "AGENTS.md", "# Rules\n\nRun `npm test` before you hand a change back.\n")
        write(folder, "web/package.json", """{ "name": "web", "scripts": { "dev": "vite" }, "dependencies": { "react": "18.0.0" }, "devDependencies": { "vite": "5.0.0" } }""")
        write(folder, "web/eslint.config.js", "export default []\n")
        write(folder, "web/src/main.ts", "export function add(a: number, b: unknown): number {\n    return a + (b as any)\n}\n")
        managerOver(folder, dir.resolve("data")).use { manager ->
            val cards = manager.health().cards.associateBy { it.id }
            assertEquals(Stage.CONFIGURED.id to "web/eslint.config.js", cards.getValue("ts-lint@web").let { it.stage to it.evidence.first().file })
            assertEquals(Stage.CONFIGURED.id to "AGENTS.md", cards.getValue("agent-rules@.").let { it.stage to it.evidence.first().file })
            assertEquals("web/src/main.ts" to 2, cards.getValue("weed:as-any@web").evidence.single().let { it.file to it.line })
            assertEquals(Stage.ABSENT.id, cards.getValue("codeowners@.").stage)

            val ruled = manager.rule(HealthRulingRequest("codeowners@.", Rulings.NOT_APPLICABLE, note = "One person owns it all."))
            assertEquals(Rulings.NOT_APPLICABLE, ruled.cards.first { it.id == "codeowners@." }.ruling?.verdict)
        }
    }
}
