/*
 * Wraps a knowledge build as a suspend function. It opens a notification for the map, runs the
 * build, and closes the notification as done, cancelled or failed before returning the kept count
 * or rethrowing.
 */
package com.altatix.codemap.knowledge

import com.altatix.ai.AiModels
import com.altatix.codemap.CodeMap
import com.altatix.codemap.StoredInsight
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a knowledge build under a notification, reporting how many entries were kept,
 * or that it was cancelled or why it failed.
 */
internal class KnowledgeBuildRunWorkClosure2x1(
    private val knowledgeBuild: KnowledgeBuild,
    private val map: CodeMap,
    private val models: AiModels,
    private val parts: List<ConceptWriter.Part>,
    private val priorInsights: Map<String, StoredInsight>,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        val work =
            Work(
                "codemap-knowledge",
                "Knowledge of ${map.moduleLabel("")}",
                map.root,
                Link.map(),
            )
        val running = knowledgeBuild.notifier.begin(work)
        return try {
            // The build returns the number of kept entries, and `also` reports it without changing
            // the value that is returned.
            knowledgeBuild.build(models, map, parts, priorInsights)
                .also { running.done("$it entries kept") }
        } catch (cancelled: CancellationException) {
            // Cancellation and interruption are marked as cancelled rather than failed, and are
            // rethrown so callers still see them.
            running.cancelled()
            throw cancelled
        } catch (cancelled: InterruptedException) {
            running.cancelled()
            throw cancelled
        } catch (failure: Throwable) {
            // This catch-all comes after the two cancellation catches, so only other errors are
            // reported as failures.
            running.failed(FailureReason.of(failure))
            throw failure
        }
    }
}
