package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.chat.response.StreamingHandle
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The chat models the code map talks to: one OpenAI-compatible server, set up by [fromEnvironment].
 *
 * Each call names its purpose; the cheaper purposes go to the light model when one is set.
 */
class AiModels internal constructor(
    val settings: AiSettings,
    private val url: String?,
    private val key: String?,
) {
    /**
     * One model object per model name, built on first use and reused by every later call. The
     * concurrent map lets parallel callers share it.
     */
    private val chats = ConcurrentHashMap<String, ChatModel>()
    private val streams = ConcurrentHashMap<String, StreamingChatModel>()

    /** Sends [request] to the model for [purpose] and returns its whole answer. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        val model = chats.computeIfAbsent(modelFor(purpose)) { name ->
            OpenAiChatModel.builder().baseUrl(url).apiKey(key).modelName(name).build()
        }
        // The blocking call runs on the IO dispatcher. Cancelling the coroutine interrupts it
        // rather than waiting for the reply.
        return runInterruptible(Dispatchers.IO) { model.chat(request) }
    }

    /**
     * Streams [request] to the model for [purpose], handing each piece of text to [onChunk], and
     * returns the whole answer. Once [cancelled] turns true the stream stops with `AI_STOPPED`.
     */
    suspend fun stream(
        purpose: String,
        request: ChatRequest,
        cancelled: () -> Boolean = { false },
        onChunk: (String) -> Unit,
    ): ChatResponse {
        val model = streams.computeIfAbsent(modelFor(purpose)) { name ->
            OpenAiStreamingChatModel.builder().baseUrl(url).apiKey(key).modelName(name).build()
        }
        val answer = CompletableDeferred<ChatResponse>()
        // The handle only becomes known with the first partial response. Before that, a caller's
        // cancellation can only mark [answer] cancelled, and the next chunk stops the stream.
        var handle: StreamingHandle? = null
        model.chat(request, object : StreamingChatResponseHandler {
            override fun onPartialResponse(partial: PartialResponse, context: PartialResponseContext) {
                handle = context.streamingHandle()
                // Also stops once the caller is cancelled: before the first chunk it had no handle to stop.
                if (cancelled() || answer.isCancelled) {
                    context.streamingHandle().cancel()
                    answer.completeExceptionally(AiFailure("AI_STOPPED", "Stopped."))
                } else {
                    onChunk(partial.text())
                }
            }

            override fun onCompleteResponse(response: ChatResponse) {
                answer.complete(response)
            }

            override fun onError(error: Throwable) {
                answer.completeExceptionally(error)
            }
        })
        // When the awaiting coroutine is cancelled, the deferred is cancelled so a later chunk
        // stops the stream. If a chunk has already arrived, the handle stops it at once.
        return try {
            answer.await()
        } catch (e: CancellationException) {
            answer.cancel()
            handle?.cancel()
            throw e
        }
    }

    // The light purposes use the light model when one is set.
    private fun modelFor(purpose: String): String {
        // This check runs before any model is built, so no model is cached while the server is
        // unset.
        if (!settings.available) throw AiFailure("AI_OFF", "No AI server is set up: set $URL and $MODEL.")
        // A light purpose falls back to the main model when no light model is set.
        return if (purpose in LIGHT) settings.lightModel ?: settings.model else settings.model
    }

    companion object {
        const val URL = "CODEMAP_AI_URL"
        const val KEY = "CODEMAP_AI_KEY"
        const val MODEL = "CODEMAP_AI_MODEL"
        const val LIGHT_MODEL = "CODEMAP_AI_LIGHT_MODEL"

        private val LIGHT = setOf("codemap-summaries", "codemap-summary", "codemap-focus", "codemap-topics")

        /**
         * The models named by the environment: the server's address (`CODEMAP_AI_URL`, e.g. one
         * ending in `/v1`), its key (`CODEMAP_AI_KEY`, optional), the model (`CODEMAP_AI_MODEL`) and
         * the light model (`CODEMAP_AI_LIGHT_MODEL`, optional). Unavailable without address or model.
         */
        fun fromEnvironment(): AiModels {
            // A blank variable counts as unset.
            val env = { name: String -> System.getenv(name)?.takeIf { it.isNotBlank() } }
            val url = env(URL)
            val model = env(MODEL)
            // The server is available only when both address and model are set. The key may stay
            // null.
            return AiModels(
                settings = AiSettings(
                    provider = "openai",
                    model = model.orEmpty(),
                    lightModel = env(LIGHT_MODEL),
                    available = url != null && model != null,
                ),
                url = url,
                key = env(KEY),
            )
        }
    }
}
