/*
 * Recomputes the Health state, keeps it, and reports what moved against the state kept just
 * before. Cards are matched by id across the two states. A card counts as changed when it is new
 * or its stage or count differs, and cards that disappeared are not listed. The reply gives the
 * score before and after plus the changes, and the label gives the new score.
 */
package com.altatix.codemap.health.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.codemap.CodeMapManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Recomputes the Health tab from the folder as it is now — its configs, CI,
 * code and git — and keeps it.
 */
class RefreshHealthTool(private val codemap: () -> CodeMapManager) : AiTool {

    override val name = NAME
    /**
     * True because the call replaces the kept health rather than only reading it.
     */
    override val writes = true
    override val title = "Checking the health again"
    override val description =
        "Compute the Health tab again from the folder as it is now (configs, CI workflows, code, " +
        "git), keep it, and update the tab. Use it when the person changed something and asks " +
        "whether it counts, or asks to refresh."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // This must be read before refreshing, or it would already hold the new state and nothing
        // would show as changed.
        val before = codemap().health()
        val after = codemap().refreshHealth()

        val was = before.cards.associateBy { it.id }
        val moved = after.cards.filter { card ->
            val earlier = was[card.id] ?: return@filter true
            earlier.stage != card.stage || earlier.count != card.count
        }
        val said = if (moved.isEmpty()) "Nothing changed."
        else "Changed: " + moved.joinToString("; ") { "${it.id} now ${it.stage ?: "${it.count} found"}" }

        // A missing score shows as "-", for example "Score - → 64 of 100."
        val score = "Score ${before.score ?: "-"} → ${after.score ?: "-"} of 100."
        return ToolResult("$score $said", "${after.score ?: "no"} of 100")
    }

    companion object {
        const val NAME = "refresh_health"
    }
}
