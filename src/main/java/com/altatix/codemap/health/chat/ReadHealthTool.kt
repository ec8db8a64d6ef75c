/*
 * A chat tool that reads the kept Health state without recomputing it and returns either one
 * card's evidence and fix or an overview narrowed by layer and project. Each call gets the health
 * from the codemap supplier, so it shows whatever was last kept. A `card` argument takes
 * precedence, and an unknown id fails with a hint to list the cards first. The `text` extension
 * treats missing, JSON null and blank arguments alike as absent.
 */
package com.altatix.codemap.health.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.codemap.CodeMapManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads the Health tab as it is kept — the score, the layers and projects,
 * or one card's evidence and fix.
 */
class ReadHealthTool(private val codemap: () -> CodeMapManager) : AiTool {

    override val name = NAME
    override val title = "Reading the code's health"
    override val description =
        "Read the Codebase map's Health tab as it is kept now: the score, the five layers, " +
        "the projects and every card (guardrail, measure or weed) on one line with its id. " +
        "Give `card` for one card's evidence (file and line) and fix; `layer` (codebase, " +
        "static, verification, prose, review) or `project` (an id) for part of it."
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty(
            "card",
            "A card's id (`ts-lint@web`, `measure:module-cycles`, `weed:as-any@web`): its " +
                "evidence and fix.",
        )
        .addStringProperty("layer", "Only this layer's cards.")
        .addStringProperty("project", "Only this project's cards, by its id.")
        .build()
    /**
     * False because refresh_health replaces the kept health, so an earlier answer can go stale.
     */
    override val cacheable = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val health = codemap().health()

        // When `card` is given, `layer` and `project` are ignored, and ids must match exactly.
        args.text("card")?.let { id ->
            val card = health.cards.firstOrNull { it.id == id }
                ?: throw ToolFailure("No card $id.", "call read_health without `card` to list the cards and their ids.")
            return ToolResult(HealthText.card(card), card.title)
        }

        val layer = args.text("layer")
        val project = args.text("project")
        // Both filters may be null, and both may apply at once.
        val text = HealthText.overview(health, layer = layer, project = project)
        val score = health.score?.toString() ?: "no"
        // The short label reads, for score 72, layer `static` and project `web`, as "72 of 100,
        // static, web", and as "no of 100" when there is no score yet.
        return ToolResult(text, "$score of 100" + listOfNotNull(layer, project).joinToString("") { ", $it" })
    }

    companion object {
        const val NAME = "read_health"
    }
}

/** The trimmed text of a field, or null when it is missing, JSON null or blank. */
fun JsonNode.text(name: String): String? =
    get(name)?.takeIf { !it.isNull }?.asString()?.trim()?.takeIf { it.isNotEmpty() }
