package com.altatix.codemap.insight

import com.altatix.client.Json
import com.altatix.codemap.SummaryEvidence
import kotlin.test.Test
import kotlin.test.assertEquals

class SummaryCheckerTest {
    @Test
    fun `with case folded, a statement naming a capitalised symbol keeps its evidence`() {
        val checker = SummaryChecker(
            files = mapOf("Fees.kt" to Citable(lines = 3, byLine = mapOf(1 to setOf("FeeTable", "rate")), owners = emptySet())),
            symbols = mapOf("s1" to CitableSymbol(name = "FeeTable", file = "Fees.kt", startLine = 1, endLine = 3)),
            file = null,
            foldCase = true,
        )
        val node = Json.mapper.readTree("""{"text": "The FeeTable holds the rates", "evidence": [{"symbol": "s1"}]}""")

        // The kept evidence is the symbol's whole span, labelled with its name.
        assertEquals(listOf(SummaryEvidence("Fees.kt", 1, 3, "FeeTable")), checker.statement(node)?.evidence)
    }
}
