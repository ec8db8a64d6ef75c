/*
 * Turns the assistant's list of verdicts into `HealthRulingRequest` objects and passes them in one
 * batch to the code map's `validateHealth`. The schema in `parameters` sets the shape that `call`
 * reads, and each item needs a card, a verdict and a reason. An empty batch or a workspace error
 * becomes a `ToolFailure` with a hint for the assistant. The reply gives the kept count, any
 * skipped cards and the new score.
 */
package com.altatix.codemap.health.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.request.HealthRulingRequest
import com.altatix.codemap.CodeMapManager
import com.altatix.workspace.WorkspaceException

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Lets the assistant record the AI scan's verdicts on health cards it checked:
 * which findings hold, which the app misread, which do not apply, and which
 * the project handles another way. A verdict can be taken back with `clear`;
 * cards the person answered are left as they are.
 */
class ValidateHealthTool(
  private val codemap: () -> CodeMapManager,
) : AiTool {

  override val name = NAME
  override val title = "Validating findings"
  override val description = "Record the AI scan's verdict on cards you checked against the " +
    "files and the person's inputs, several per call. `confirmed`: the finding holds. " +
    "`wrong-reading`: the app misread the repository (a false positive, a pattern in " +
    "generated, vendored or sample code). `not-applicable`: the check does not fit this " +
    "project. `another-way`: the project does it another way, with the `file` (and `line`) " +
    "that does it. `clear`: take back an earlier scan verdict. Give a short `reason` that " +
    "cites what you read. Cards the person answered are left as they are."

  /**
   * Each item's verdict is limited to five values. `file` and `line` are optional and only meant
   * for another-way.
   */
  override val parameters =
    JsonObjectSchema.builder()
      .addProperty(
        "verdicts",
        JsonArraySchema.builder()
          .items(
            JsonObjectSchema.builder()
              .addStringProperty("card", "The card's id, from read_health.")
              .addEnumProperty(
                "verdict",
                listOf("confirmed", "wrong-reading", "not-applicable", "another-way", "clear"),
              )
              .addStringProperty("reason", "Why, citing the file and line you read.")
              .addStringProperty("file", "For another-way: the file that does it.")
              .addIntegerProperty("line", "For another-way: its line, when known.")
              .required("card", "verdict", "reason")
              .build(),
          )
          .build(),
      )
      .required("verdicts")
      .build()

  /**
   * Marks the tool as one that changes state, since verdicts are stored.
   */
  override val writes = true

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    val each = args.get("verdicts")
    // A missing or non-array `verdicts` gives an empty list, which then fails at the check below.
    val out = if (each != null && each.isArray) each.values() else emptyList()
    // A missing card or verdict becomes an empty string, while a missing reason or file stays
    // null. `line` is kept only when it is a JSON number, so "12" as a string gives null.
    val verdicts = out.map { value ->
      HealthRulingRequest(
        card = value.text("card").orEmpty(),
        verdict = value.text("verdict").orEmpty(),
        note = value.text("reason"),
        file = value.text("file"),
        line = value.get("line")?.takeIf { it.isNumber }?.asInt(),
      )
    }
    // An empty batch is rejected before the code map is touched.
    if (verdicts.isEmpty()) {
      throw ToolFailure("No verdicts given.", "pass `verdicts`, one per card you checked.")
    }
    val result = try {
      codemap().validateHealth(verdicts)
    } catch (e: WorkspaceException) {
      // Only `WorkspaceException` becomes a `ToolFailure`. A null message falls back to a fixed
      // text.
      throw ToolFailure(e.message ?: "The verdicts were not kept.", "check the card ids with read_health.")
    }
    // Skipped entries are joined with "; ", so "a" and "b" give " Left as they were: a; b." No
    // skipped entries gives an empty string.
    val left =
      if (result.skipped.isEmpty()) {
        ""
      } else {
        " Left as they were: ${result.skipped.joinToString("; ")}."
      }
    // The first text is the full reply and the second a short summary. A null score prints "not
    // known".
    return ToolResult(
      "Kept ${result.kept} verdicts.$left The score is now ${result.health.score ?: "not known"} of 100.",
      "${result.kept} kept",
    )
  }

  companion object {
    const val NAME = "record_scan_verdicts"
  }
}
