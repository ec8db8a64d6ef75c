package com.altatix.chatagent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * One function a chat agent's model may call, by [name] with arguments shaped by [parameters].
 *
 * [writes] marks tools that change state; a tool that is not [cacheable] must not have its
 * result reused for the same arguments.
 */
interface AiTool {
    val name: String

    /** The label shown while it runs. */
    val title: String

    /** What the tool does, for the model. */
    val description: String

    val parameters: JsonObjectSchema
    val writes: Boolean get() = false
    val cacheable: Boolean get() = !writes

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

/** What a tool call runs in. */
interface ToolContext

/** A tool's answer: [text] goes back to the model, [spoken] is a short status for the person. */
data class ToolResult(val text: String, val spoken: String)

/** A failed tool call, told to the model with a [hint] of what to do instead. */
class ToolFailure(message: String, val hint: String? = null) : RuntimeException(message)
