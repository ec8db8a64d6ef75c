package com.altatix.codemap

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class CodeMapStoreTest {
    @Test
    fun `an insight written to the database is read back after reopening it`() {
        val file = Files.createTempDirectory("codemap").resolve("data/codemap.db")
        val insight = StoredInsight("src/Orders.kt", "h1", "Keeps the order book.", listOf("persistence"), "simple", null, "m", 1)

        CodeMapStore(SqliteDatabase.open(file, CodeMapSchema.schema)).put("/work", listOf(insight))

        val reopened = CodeMapStore(SqliteDatabase.open(file, CodeMapSchema.schema))
        assertEquals(mapOf(insight.path to insight), reopened.insights("/work"))
        assertEquals(emptyMap(), reopened.insights("/elsewhere"))
    }
}
