package com.altatix.codemap.inspect

import kotlin.test.Test
import kotlin.test.assertEquals

class DocCommentsTest {
    @Test
    fun `a doc comment's code fences stay code, straight after prose and after a tag`() {
        val text = """
            /**
             * Computes the fee of a loan.
             * ```
             * val fee = Fees.compute(1000, 12)
             * println(fee)
             * ```
             * @param amount the amount lent
             * ```
             * Fees.compute(amount = 5)
             * ```
             */
            object Fees
        """.trimIndent()

        assertEquals(
            "Computes the fee of a loan.\n\n```\nval fee = Fees.compute(1000, 12)\nprintln(fee)\n```\n\n" +
                "```\nFees.compute(amount = 5)\n```\n\n- **@param** `amount` the amount lent",
            DocComments.of(text, line = 12, language = "kotlin"),
        )
    }
}
