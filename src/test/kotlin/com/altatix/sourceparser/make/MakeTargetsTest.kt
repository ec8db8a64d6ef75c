/*
 * Tests MakeTargets.read on a Makefile parsed by the make grammar.
 */
package com.altatix.sourceparser.make

import com.altatix.sourceparser.SyntaxParser
import kotlin.test.Test
import kotlin.test.assertEquals

class MakeTargetsTest {
    @Test
    fun `reads named targets with their recipe and note`() {
        // The trailing newline is added back because trimIndent drops it.
        val makefile = """
            # Build everything
            all: build | out
            	@echo building
            	go build ./...

            .PHONY: all
            %.o: %.c
            	cc -c $<
            test: ## run the tests
            	go test ./...
        """.trimIndent() + "\n"

        val targets = MakeTargets.read(SyntaxParser.parse("make", makefile))

        // .PHONY and the %.o pattern rule are left out. all takes its note from the comment above
        // it, and test takes its note from the text after ##.
        assertEquals(
            listOf(
                MakeTarget("all", 2, listOf("@echo building", "go build ./..."), "Build everything"),
                MakeTarget("test", 9, listOf("go test ./..."), "run the tests"),
            ),
            targets,
        )
    }
}
