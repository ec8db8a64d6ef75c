/*
 * Exposes a chat-agent tool that builds a HealthRulingRequest from the model's arguments and
 * passes it to the code map manager. It then searches the returned state for the same card id to
 * report whether that card still counts, along with the new score. A WorkspaceException becomes a
 * ToolFailure whose hint points to read_health.
 */
package com.altatix.codemap.health.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.request.HealthRulingRequest
import com.altatix.codemap.CodeMapManager
import com.altatix.workspace.WorkspaceException

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * What the person said about a card, as their ruling.
 */
class RuleHealthTool(private val codemap: () -> CodeMapManager) : AiTool {
    override val name = NAME
    override val title = "Recording your answer"
    override val writes = true
    override val description =
        "Record what the person said about a Health card, as their ruling: `confirmed`, `not-applicable` " +
            "(doesn't apply here), `another-way` (they do it another way: give the `file`, and `line` if " +
            "known, that does it), `wrong-reading` (the app misread the repository), or `clear` to put " +
            "the card back. Only when the person said so in this conversation; put their reason in " +
            "`note`, in their words."

    /**
     * Only card and verdict are required. The call passes file and line through whatever the
     * verdict is.
     */
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("card", "The card's id, from read_health.")
        .addEnumProperty(
            "verdict",
            listOf("confirmed", "not-applicable", "another-way", "wrong-reading", "clear"),
            "Their answer.",
        )
        .addStringProperty("note", "Why, in the person's words.")
        .addStringProperty("file", "For another-way: the file that does it, from the folder's root.")
        .addIntegerProperty("line", "For another-way: the line in that file, when known.")
        .required("card", "verdict")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Missing card or verdict become empty strings, so checking them is left to rule. A line
        // that is not a JSON number, such as the string "12", becomes null rather than causing a
        // failure.
        val request = HealthRulingRequest(
            card = args.text("card").orEmpty(),
            verdict = args.text("verdict").orEmpty(),
            note = args.text("note"),
            file = args.text("file"),
            line = args["line"]?.takeIf { it.isNumber }?.asInt(),
        )
        return try {
            val state = codemap().rule(request)
            val card = state.cards.find { it.id == request.card }
            // Builds the suffix from the returned card. If no card has that id, it adds nothing.
            // If the card does not count, it says so. Otherwise it shows the card's value to two
            // decimals, so 0.5 prints as 0.50.
            val counted = when {
                card == null -> ""
                !card.counts -> " It no longer counts in the score."
                else -> " It counts at value ${"%.2f".format(card.value)}."
            }
            ToolResult(
                text = "Kept: ${request.card} is ${request.verdict}.$counted The score is now ${state.score ?: "not known"} of 100.",
                spoken = "${request.card}: ${request.verdict}",
            )
        } catch (error: WorkspaceException) {
            throw ToolFailure(
                error.message ?: "The ruling was not kept.",
                "check the card's id with read_health, and give a file of the folder for another-way.",
            )
        }
    }

    companion object {
        const val NAME = "rule_health_card"
    }
}
