package com.altatix.codemap

/**
 * Bound reference to [DefaultCodeMapManager.current], so the healths read the current map.
 */
internal class DefaultCodeMapManagerHealthsClosure(
    private val receiver: DefaultCodeMapManager,
) : suspend () -> CodeMap {
    /**
     * Asks for the map on every call, so each call gets what current() returns then.
     */
    override suspend fun invoke(): CodeMap = receiver.current()
}
