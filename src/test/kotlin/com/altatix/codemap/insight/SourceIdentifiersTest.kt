package com.altatix.codemap.insight

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SourceIdentifiersTest {
    @Test
    fun `reads a Kotlin file's identifiers by line`() {
        val text = "fun greet(name: String) =\n    println(name)\n"

        // Lines are 1-based, and the keyword fun is not an identifier.
        assertEquals(mapOf(1 to setOf("greet", "name", "String"), 2 to setOf("println", "name")), SourceIdentifiers.byLine("kotlin", text))
        // An unknown language gives null, not an empty map.
        assertNull(SourceIdentifiers.byLine("cobol", text))
    }
}
