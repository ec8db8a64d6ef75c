/*
 * Reports an explain run's ending to a Running notifier, reading the run's status once when
 * invoked.
 */
package com.altatix.codemap

import com.altatix.notification.Running
import kotlinx.coroutines.CoroutineScope

internal class ExplainRunStartJobClosure1x1(
    private val run: ExplainRun,
    private val running: Running,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ended = run.status.value
        // Unknown ids map to IDLE, which falls to done along with DONE and RUNNING.
        when (ExplainState.of(ended.state)) {
            ExplainState.STOPPED -> running.cancelled()
            ExplainState.FAILED -> running.failed(ended.reason.orEmpty())
            else -> running.done(ended.reason.orEmpty())
        }
    }
}
