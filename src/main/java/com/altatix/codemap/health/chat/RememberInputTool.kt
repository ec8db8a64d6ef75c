/*
 * Exposes a chat-agent tool that passes one sentence from the model's arguments to the code map
 * manager as a health input. It gets the manager through the supplied function on each call and
 * reports the input count from the state that comes back. A WorkspaceException becomes a
 * ToolFailure that carries its message.
 */
package com.altatix.codemap.health.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.codemap.CodeMapManager
import com.altatix.workspace.WorkspaceException

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Records one fact the person gives in chat about the codebase. It is shown on the Health tab and
 * read by every later scan.
 */
class RememberInputTool(private val codemap: () -> CodeMapManager) : AiTool {
    override val name = NAME
    override val title = "Keeping your input"
    /**
     * A successful call changes stored state by adding one health input.
     */
    override val writes = true
    override val description =
        "Keep a fact the person gave about this codebase that the health scan missed or got wrong " +
            "(\"our e2e tests are in deployable/e2e, written in Kotlin\", \"landing_web is a static " +
            "page, it has no API\"). Write it as one plain sentence in their words. It is shown on " +
            "the Health tab and read by every later scan."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("text", "The fact, one sentence.")
        .required("text")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // When no text comes back from the arguments, the call fails before the manager is
        // reached, and the second message tells the model how to retry.
        val text = args.text("text")
            ?: throw ToolFailure("Nothing to keep.", "give the fact as `text`.")
        return try {
            val state = codemap().addHealthInput(text)
            // The count is the size of inputs in the state returned after adding, so it includes
            // the fact just kept.
            ToolResult(
                text = "Kept. ${state.inputs.size} inputs are on the Health tab now.",
                spoken = "kept",
            )
        } catch (error: WorkspaceException) {
            throw ToolFailure(error.message ?: "It was not kept.")
        }
    }

    companion object {
        const val NAME = "remember_input"
    }
}
