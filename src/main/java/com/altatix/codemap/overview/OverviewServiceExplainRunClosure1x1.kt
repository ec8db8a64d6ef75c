/*
 * Runs one reading of a part as a suspend function over a coroutine scope. It opens a notifier
 * work item and asks OverviewExplainer for an explanation, copying each partial text into the
 * service's live map as it arrives. It then stores the result on the IO dispatcher through
 * ExplanationKeeper. The work item ends as done, cancelled or failed, and each exception is
 * rethrown after it is reported. Whatever happens, the finally block drops this run's entry from
 * overviewRuns, clears the live text and bumps the revision.
 */
package com.altatix.codemap.overview

import com.altatix.ai.AiModels
import com.altatix.codemap.CodeMap
import com.altatix.codemap.overview.fact.OverviewFacts
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Reads one part once, then lands and stores the reading. */
internal class OverviewServiceExplainRunClosure1x1(
    private val service: OverviewService,
    private val map: CodeMap,
    private val part: String,
    private val key: String,
    private val models: AiModels,
    private val read: OverviewService.OverviewRead,
    private val at: OverviewService.OverviewStanding,
    private val fingerprint: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val running = service.notifier.begin(
                Work(
                    "codemap-overview",
                    "Reading ${map.moduleLabel("")}: $part",
                    map.root,
                    Link.map(),
                ),
            )
            try {
                val explainer = OverviewExplainer(models, OpenFolderText(read.folder))
                val said = explainer.explain(
                    part = part,
                    name = map.moduleLabel(""),
                    built = read.built,
                    sources = read.facts.get(OverviewFacts.SOURCES),
                    files = read.folder.files.toSet(),
                    website = read.brand.website,
                    facts = at.facts,
                    onPartial =
                        { written ->
                            service.overviewLive[key] = written
                            val now = System.currentTimeMillis()
                            val told = service.overviewTold.get()
                            if (now - told >= 500L && service.overviewTold.compareAndSet(told, now)) {
                                // Partial updates bump the revision at most about once per 500 ms,
                                // and compareAndSet lets only one of several racing callers win:
                                // with told at 1000, a call at 1600 passes and a call at 1300 does
                                // not.
                                service.overviewRevision.update { it + 1L }
                            }
                        },
                )
                // A null answer is still stored, as a note, so the part is not left without a
                // reading.
                val kept = said
                    ?: OverviewExplainer.Explanation(
                        note = "The reader's answer could not be read. Read again to try once more.",
                    )
                withContext(Dispatchers.IO) {
                    ExplanationKeeper(service, map, part, fingerprint, kept, models).keep()
                }
                running.done("")
            } catch (e: CancellationException) {
                running.cancelled()
                throw e
            } catch (e: InterruptedException) {
                running.cancelled()
                throw e
            } catch (e: Throwable) {
                running.failed(FailureReason.of(e))
                throw e
            }
        } finally {
            val self = scope.coroutineContext[Job]
            // Returning null removes the entry, which happens only when its work is this
            // coroutine's Job, so a newer run registered under the same key is kept.
            service.overviewRuns.computeIfPresent(key) { _, current ->
                current.takeIf { it.work != self }
            }
            service.overviewLive.remove(key)
            service.overviewRevision.update { it + 1L }
        }
    }
}
