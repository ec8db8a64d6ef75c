/*
 * Tests SyntaxParser's tree copy and ImportPaths' reading of import paths for each language.
 */
package com.altatix.sourceparser

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class SyntaxParserTest {
    @Test
    fun `copies named nodes with fields, exact text and one instance each`() {
        val tree = SyntaxParser.parse("json", "{\n  \"né\": [1, \"ü\"],\n  \"b\": null\n}\n")

        val pairs = tree.root.walk().filter { it.kind == "pair" }.toList()
        assertEquals(listOf("\"né\"", "\"b\""), pairs.map { tree.text(it.field("key")!!) })
        // Named children only: no brackets or commas.
        assertEquals(listOf("number", "string"), pairs[0].field("value")!!.children.map { it.kind })
        assertEquals("\"ü\"", tree.text(pairs[0].field("value")!!.children[1]))
        assertEquals(listOf(2, 3), pairs.map { it.startLine })
        assertEquals(4, tree.root.children.single().endLine)
        assertSame(pairs[1], tree.root.walk().first { it.kind == "pair" && it.startLine == 3 })
    }

    @Test
    fun `imports are read per language as written`() {
        val script = "import x from 'react'\nconst y = require(\"lodash\")\nexport * from '@scope/pkg/sub'\n"
        assertEquals(listOf("react", "lodash", "@scope/pkg/sub"), ImportPaths.of(Language.TYPESCRIPT, script))
        // Aliases and imported names are dropped. Python's relative dots, Java's static member
        // path and the package before .* are kept. Rust gives only the first path segment, with a
        // leading :: removed.
        assertEquals(listOf("os.path", "numpy", "..a.b"), ImportPaths.of(Language.PYTHON, "import os.path, numpy as np\nfrom ..a.b import c\n"))
        assertEquals(listOf("org.junit.Assert.assertEquals", "java.util"), ImportPaths.of(Language.JAVA, "import static org.junit.Assert.assertEquals;\nimport java.util.*;\n"))
        assertEquals(listOf("serde", "crate", "tokio"), ImportPaths.of(Language.forId("rust")!!, "use serde::Deserialize;\nuse crate::x;\nuse ::tokio::{a, b};\n"))
    }
}
