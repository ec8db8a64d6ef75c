package com.altatix.codemap

/**
 * Bound reference to [DefaultCodeMapManager.current], so an explanation reads the current map.
 */
internal class DefaultCodeMapManagerExplanationClosure(
    private val receiver: DefaultCodeMapManager,
) : suspend () -> CodeMap {
    /**
     * Asks for the map on every call instead of holding one, so each call gets what current()
     * returns then.
     */
    override suspend fun invoke(): CodeMap = receiver.current()
}
