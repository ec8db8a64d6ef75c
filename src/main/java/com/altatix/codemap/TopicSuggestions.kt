package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.codemap.inspect.built.TopicSuggester
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Remembers AI-suggested quiz topics per folder, in memory and, once registered
 * with a disk cache, on disk.
 */
class TopicSuggestions(scope: CoroutineScope, private val notifier: Notifier) {

    // Replies are stored as UTF-8 text; stored ones are vetted by TopicSuggester's readable check.
    private val replies = KeptAnswers(
        scope = scope,
        policy = MemoryPolicy(MAX, IDLE),
        toBytes = { it.toByteArray(Charsets.UTF_8) },
        fromBytes = { it.toString(Charsets.UTF_8) },
        readable = TopicSuggester.Companion::readable,
    )

    // Only one topic request runs at a time.
    private val suggesting = Mutex()

    /**
     * Suggests quiz topics for the folder [at] of [map] using [ai]'s light model
     * (or its main model when no light model is set).
     *
     * Returns an empty list when there is nothing to ask or the request fails.
     */
    suspend fun suggest(ai: AiModels, map: CodeMap, at: String): List<ScopeTopic> {
        val suggester = TopicSuggester(ai)
        val asked = suggester.asked(map, at) ?: return emptyList()
        val model = ai.settings.lightModel ?: ai.settings.model
        return try {
            // The key covers the system prompt, the question and the model.
            val key = KeptAnswers.fingerprint(TopicSuggester.SYSTEM, asked.prompt.text, model)
            val text = replies.get(map.root, at, key) {
                // The lock sits inside the loader, so replies already kept are returned without
                // waiting for a running request.
                suggesting.withLock {
                    // The root folder "" or a trailing slash leaves nothing after the last '/', so
                    // the module label is used instead.
                    val name = at.substringAfterLast('/').ifEmpty { map.moduleLabel("") }
                    val running = notifier.begin(
                        Work("codemap-topics", "Quiz topics for $name", map.root),
                    )
                    try {
                        val reply = suggester.reply(asked)
                        // Topics are parsed here only for the count; the raw reply is what gets
                        // kept, and it is parsed again below whether it was fetched or kept.
                        running.done("${suggester.topics(asked, reply).size} suggested")
                        reply
                    } catch (cancelled: CancellationException) {
                        running.cancelled()
                        throw cancelled
                    } catch (stopped: InterruptedException) {
                        running.cancelled()
                        throw stopped
                    } catch (thrown: Throwable) {
                        running.failed(FailureReason.of(thrown))
                        throw thrown
                    }
                }
            }
            suggester.topics(asked, text)
        } catch (cancel: CancellationException) {
            // A cancellation that did not come from this coroutine, such as one raised by the
            // shared loader, yields an empty list; ensureActive rethrows only if this caller
            // itself was cancelled.
            currentCoroutineContext().ensureActive()
            emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Registers the replies with [registry], first moving them onto their own disk
     * space when a [disk] cache is given.
     */
    fun register(registry: CacheRegistry, disk: DiskCache?) {
        disk?.space(SPACE, VERSION, DiskPolicy(DISK_IDLE))?.let { space ->
            replies.keepOn(space)
            registry.register(space)
        }
        registry.register("Quiz \u00b7 topic suggestions", replies)
    }

    companion object {
        const val MAX = 200L

        val IDLE: Duration = Duration.ofHours(24)

        const val SPACE = "codemap-topic-replies"

        const val VERSION = 1

        val DISK_IDLE: Duration = Duration.ofDays(90)
    }
}
