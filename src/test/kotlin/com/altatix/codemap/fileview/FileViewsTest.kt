package com.altatix.codemap.fileview

import com.altatix.client.fileview.FileText
import com.altatix.client.fileview.MakeCommand
import kotlinx.coroutines.runBlocking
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
}
