/*
 * Wraps ScreenReads.clear as a no-argument function value.
 */
package com.altatix.codemap.overview

internal class OverviewServiceRegisterClosure2(private val receiver: ScreenReads) : () -> Unit {
  override fun invoke() = receiver.clear()
}
