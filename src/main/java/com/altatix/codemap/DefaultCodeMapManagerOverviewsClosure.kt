/*
 * A suspending supplier that fetches the manager's current map again on every invocation.
 */
package com.altatix.codemap

internal class DefaultCodeMapManagerOverviewsClosure(private val receiver: DefaultCodeMapManager) : suspend () -> CodeMap {
    override suspend fun invoke(): CodeMap = receiver.current()
}
