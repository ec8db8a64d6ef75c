/*
 * A no-argument callback that clears the given MapBuilds each time it is invoked.
 */
package com.altatix.codemap

internal class DefaultCodeMapManagerRegisterCachesClosure2(private val receiver: MapBuilds) : () -> Unit {
    override fun invoke() = receiver.clear()
}
