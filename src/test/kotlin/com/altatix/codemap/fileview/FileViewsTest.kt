package com.altatix.codemap.fileview

import com.altatix.client.fileview.FileText
import com.altatix.client.fileview.MakeCommand
import com.altatix.codemap.write
import com.altatix.workspace.FolderWorkspace
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals

class FileViewsTest {
    @Test
    fun `the makefile view reads rules and variables, and flags what points at nothing`() {
        val makefile = """
            GO := go
            .PHONY: build
            # Compile the server
            build: cmd/main.go | bin
            	${'$'}(GO) build -o bin/server ./cmd
            test: missing.txt
            	./scripts/test.sh
            include local.mk
        """.trimIndent() + "\n"
        val files = mapOf("Makefile" to makefile, "cmd/main.go" to "package main", "bin/.keep" to "")
        val views = FileViews(files = { files.keys.toList() }, read = files::get)

        val picture = runBlocking { views.makefile(FileText("Makefile", makefile)) }

        assertEquals(listOf("build", "test"), picture.rules.map { it.name })
        assertEquals(listOf(true, false), picture.rules.map { it.phony })
        val build = picture.rules.first()
        assertEquals("Compile the server", build.note)
        assertEquals(listOf(MakeCommand(5, "\$(GO) build -o bin/server ./cmd")), build.recipe)
        assertEquals(listOf("GO" to "go"), picture.variables.map { it.name to it.value })
        assertEquals(listOf(6 to "missing.txt", 7 to "./scripts/test.sh", 8 to "local.mk"), picture.findings.map { it.line to it.text })
    }

    @Test
    fun `the dependency view lists a POM's own dependencies, not a plugin's nor an imported BOM`() {
        val pom = """
            <project>
              <dependencyManagement><dependencies>
                <dependency><groupId>com.fasterxml.jackson</groupId><artifactId>jackson-bom</artifactId><version>2.17.0</version><type>pom</type><scope>import</scope></dependency>
              </dependencies></dependencyManagement>
              <dependencies>
                <dependency><groupId>com.google.guava</groupId><artifactId>guava</artifactId><version>33.0-jre</version></dependency>
              </dependencies>
              <profiles><profile><dependencies>
                <dependency><groupId>org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId><scope>test</scope></dependency>
              </dependencies></profile></profiles>
              <build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId>
                <dependencies><dependency><groupId>org.junit</groupId><artifactId>junit-plugin-dep</artifactId><version>1</version></dependency></dependencies>
              </plugin></plugins></build>
            </project>
        """.trimIndent()
        val views = FileViews(files = { listOf("pom.xml") }, read = { pom })

        val picture = runBlocking { views.dependencies(FileText("pom.xml", pom)) }

        assertEquals(
            listOf("com.google.guava:guava" to 6, "org.junit.jupiter:junit-jupiter" to 9),
            picture.groups.flatMap { g -> g.items.map { it.name to it.line } },
        )
    }

    @Test
    fun `a Go module is used only by imports of its own path, not of a longer one it prefixes`(@TempDir dir: Path) {
        val goMod = "module example.com/app\n\nrequire (\n\tgithub.com/acme/bar v1.0.0\n\tgithub.com/acme/barx v1.0.0\n)\n"
        write(dir, "go.mod", goMod)
        write(dir, "main.go", "package main\n\nimport \"github.com/acme/barx/pkg\"\n")
        val workspace = FolderWorkspace(dir)
        val views = FileViews(files = { workspace.tree().files }, read = { null }, uses = IndexCodeUses { workspace.index })

        val picture = runBlocking { views.dependencies(FileText("go.mod", goMod)) }

        assertEquals(
            listOf("github.com/acme/bar" to emptyList(), "github.com/acme/barx" to listOf(3)),
            picture.groups.flatMap { g -> g.items.map { it.name to it.uses.map { u -> u.line } } },
        )
    }
}
