/*
 * Tests EnvKeys.read on .env lines: each key with its 1-based line, the comment directly above it
 * as a note, and commented-out keys flagged.
 */
package com.altatix.codemap.overview.parse

import kotlin.test.Test
import kotlin.test.assertEquals

class EnvKeysTest {
    @Test
    fun `reads keys with the comment above them, commented-out keys too`() {
        // A blank line cuts stale words off from NAME, so NAME gets no note; PORT's trailing #
        // default is not used as its note.
        val lines = listOf("# The port the server listens on", "PORT=8080 # default", "", "# stale words", "", "export NAME=\"a", "b\"", "# DEBUG=1")

        assertEquals(
            listOf(
                EnvKey("PORT", 2, "The port the server listens on"),
                EnvKey("NAME", 6, null),
                EnvKey("DEBUG", 8, null, true),
            ),
            EnvKeys.read(lines),
        )
    }
}
