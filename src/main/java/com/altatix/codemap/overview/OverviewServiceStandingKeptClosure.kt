/*
 * Exposes StillHolds.check as a function from each SummaryStatement to check's result, which may
 * be null.
 */
package com.altatix.codemap.overview

import com.altatix.codemap.SummaryStatement

internal class OverviewServiceStandingKeptClosure(private val receiver: StillHolds) : (SummaryStatement) -> SummaryStatement? {
  override fun invoke(statement: SummaryStatement): SummaryStatement? = receiver.check(statement)
}
