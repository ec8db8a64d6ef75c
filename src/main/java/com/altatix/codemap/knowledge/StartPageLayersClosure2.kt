/*
 * Adds one element to a running Int total as a fold or reduce step; sums past Int.MAX_VALUE wrap
 * around.
 */
package com.altatix.codemap.knowledge

internal object StartPageLayersClosure2 : Function2<Int, Int, Int> {
    override fun invoke(acc: Int, e: Int) = acc + e
}
