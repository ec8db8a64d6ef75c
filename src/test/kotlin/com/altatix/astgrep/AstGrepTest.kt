package com.altatix.astgrep

import kotlin.test.Test
import kotlin.test.assertEquals

class AstGrepTest {
    @Test
    fun `a pattern finds each of its matches`() {
        val text = "fun main() {\n    val é = 1\n    GlobalScope.launch { work() }\n    scope.launch { other() }\n}\n"

        val matches = AstGrep("kotlin", text).findAll(Pattern.compile("kotlin", "GlobalScope.launch { \$\$\$ }"))

        assertEquals(listOf(3), matches.map { it.node.startLine })
    }
}
