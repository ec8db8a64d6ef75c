/*
 * Answers a focus question about one page. The page is loaded on the IO dispatcher and wrapped in
 * a PageFocus. With models present, the reply text is fetched through the kept replies, keyed by
 * map root, slot and a fingerprint. Only when the loader runs is the model asked, with the work
 * tracked as done, cancelled or failed. Either way the reply ends up parsed by checked.
 */
package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.cache.KeptAnswers
import com.altatix.client.response.InspectFocusResponse
import com.altatix.codemap.inspect.focus.PageFocus
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The lookup run by FocusAnswers.answer. */
internal class FocusAnswersAnswerClosure2(
    private val map: CodeMap,
    private val outer: FocusAnswers,
    private val ai: AiModels?,
    private val asked: String,
    private val model: String?,
    private val slot: String,
    private val folder: Boolean,
    private val at: String,
) : suspend () -> InspectFocusResponse {
    override suspend fun invoke(): InspectFocusResponse {
        val page = withContext(Dispatchers.IO, FocusAnswersAnswerPageClosure2x1(folder, map, outer, at))
        val reinspect = PageFocus(map, outer.workspace, ai)
        // Without models the kept replies are bypassed.
        if (ai == null) return withContext(Dispatchers.IO, FocusAnswersAnswerClosure2x1(reinspect, page, asked))

        val prompt = reinspect.prompt(page, asked)
        // Stays null unless the loader lambda below runs during this call.
        var made: InspectFocusResponse? = null
        // The fingerprint uses the prompt built from the lowercased question, while the sent
        // prompt keeps its case, so "Why Foo?" and "why foo?" share one kept reply.
        val key = KeptAnswers.fingerprint(PageFocus.SYSTEM, reinspect.prompt(page, asked.lowercase()).text, model)
        val reply = outer.replies.get(map.root, slot, key) {
            val running = outer.notifier.begin(Work("codemap-focus", "Reinspect: $asked", map.root, Link.map()))
            try {
                val reply = reinspect.ask(ai, prompt)
                // The parsed response is carried out alongside the text so a
                // fresh reply is not parsed a second time.
                made = reinspect.checked(ai, page, asked, reply)
                // Counts marks over all sections, and a null result counts as 0: sections with 3
                // and 2 marks give "5 marked".
                running.done("${made?.sections.orEmpty().sumOf { it.marks.size }} marked")
                reply
            } catch (cancelled: CancellationException) {
                running.cancelled()
                throw cancelled
            } catch (interrupted: InterruptedException) {
                running.cancelled()
                throw interrupted
            } catch (problem: Throwable) {
                running.failed(FailureReason.of(problem))
                throw problem
            }
        }
        // A cache hit only has the text back, so it is parsed here.
        return made ?: reinspect.checked(ai, page, asked, reply)
    }
}
