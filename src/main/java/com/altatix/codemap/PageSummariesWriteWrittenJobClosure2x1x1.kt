/*
 * Runs as a suspend function that registers one notifier task, builds a summary through
 * SummaryWriter, and closes the task as done, cancelled or failed before returning or rethrowing.
 * A non-null file selects the single-file path. A null file selects the folder path, which first
 * gathers the stored summaries under the map root.
 */
package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.codemap.insight.SummaryWriter
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the summary of one file or folder and reports its progress to the notifier. */
internal class PageSummariesWriteWrittenJobClosure2x1x1(
    private val summaries: PageSummaries,
    private val name: String,
    private val map: CodeMap,
    private val models: AiModels,
    private val file: MapFile?,
    private val at: String,
    private val hash: String,
) : suspend (CoroutineScope) -> StoredSummary? {
    override suspend fun invoke(scope: CoroutineScope): StoredSummary? {
        val running = summaries.notifier.begin(
            Work("codemap-summary", "Summary of $name", map.root, Link.map()),
        )
        try {
            val writer = SummaryWriter(models, summaries.workspace)
            val summary = if (file != null) {
                writer.file(map, file)
            } else {
                val insights =
                    withContext(Dispatchers.IO) {
                        // Map plus lets a file summary replace an insight summary stored under the
                        // same key.
                        summaries.store.insights(map.root).mapValues { it.value.summary } +
                            summaries.store.fileSummaries(map.root)
                    }
                writer.folder(map, at, hash, insights)
            }
            // A null summary still ends the task as done, only with a message.
            running.done(if (summary == null) "The answer could not be read." else "")
            return summary
        } catch (error: CancellationException) {
            running.cancelled()
            throw error
        } catch (error: InterruptedException) {
            running.cancelled()
            throw error
        } catch (error: Throwable) {
            running.failed(FailureReason.of(error))
            throw error
        }
    }
}
