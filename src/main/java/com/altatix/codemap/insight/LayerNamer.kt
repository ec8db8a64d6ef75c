/*
 * Builds a plain-text description of a code map, sends it in one streamed model request behind a
 * fixed system prompt, and turns the JSON reply into named layers. The name function calls input
 * and then parse. Input joins the sections in a fixed order and cuts the result to a character
 * budget. Parse keeps only prefixes that match code file paths and gives each layer a unique id.
 * Nothing is shared between calls except the constants.
 */
package com.altatix.codemap.insight

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.NamedLayer
import com.altatix.codemap.StoredInsight

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Names this map's own architectural layers with one model call over the folder tree and the
 * module graph. A reply with fewer than two usable layers yields an empty list.
 */
class LayerNamer(private val models: AiModels) {

  /** The previous naming is passed along, so names that still fit can be kept. */
  suspend fun name(
    map: CodeMap,
    insights: Map<String, StoredInsight>,
    previous: List<NamedLayer>,
  ): List<NamedLayer> {
    // The map text goes inside UntrustedData.fence under the "folder-tree" label, while the
    // instructions stay in the separate system message that ends with UntrustedData.POLICY.
    val request =
      ChatRequest.builder()
        .messages(
          SystemMessage.from(SYSTEM),
          UserMessage.from(
            UntrustedData.fence(
              input(map, insights, previous),
              "folder-tree",
            ),
          ),
        )
        .build()
    // The streaming callback does nothing, so only the final message counts, and a null text
    // becomes an empty string before parsing.
    val reply = models.stream(PURPOSE, request) {}.aiMessage().text().orEmpty()
    return parse(reply, map)
  }

  /** Folders, the module graph, path layers and the previous naming, then what the files do. */
  fun input(
    map: CodeMap,
    insights: Map<String, StoredInsight>,
    previous: List<NamedLayer>,
  ): String {
    // Only files in the "code" category feed the folder and summary sections; moduleSection and
    // pathLayerLine read the whole map.
    val code = map.files.values.filter { it.category == "code" }
    // Only previousSection can be null and so drop out. Because the joined text is cut to
    // INPUT_CHARS, a long input loses its later sections first, purposes before previous names,
    // and the cut can land mid-line.
    return listOfNotNull(
        folderSection(code),
        moduleSection(map),
        pathLayerLine(map),
        previousSection(previous),
        purposeSection(code, insights),
      )
      .joinToString("\n\n", postfix = "\n")
      .take(INPUT_CHARS)
  }

  /**
   * For example, "src/api/http/Server.kt" and "src/api/Routes.kt" both count under "src/api",
   * giving the line "src/api/ 2". Sorting by name means MAX_FOLDERS keeps the first folders
   * alphabetically, not the largest.
   */
  private fun folderSection(code: List<MapFile>): String =
    section(
      "Folders (two levels) with code files:",
      code
        .groupingBy { folderOf(it.path, FOLDER_DEPTH) }
        .eachCount()
        .entries
        .sortedBy { it.key }
        .take(MAX_FOLDERS)
        .map { "${it.key}/ ${it.value}" },
    )

  /**
   * Links are sorted by call count, busiest first, so MAX_MODULE_LINKS keeps the heaviest ones.
   */
  private fun moduleSection(map: CodeMap): String =
    section(
      "Modules and the modules they call:",
      map.moduleLinks
        .sortedByDescending { it.calls }
        .take(MAX_MODULE_LINKS)
        .map { link ->
          "${map.moduleLabel(link.from)} → ${map.moduleLabel(link.to)} (${link.calls} calls)"
        },
    )

  private fun pathLayerLine(map: CodeMap): String =
    "Layers by path today: " + map.layers().joinToString(", ") { "${it.name} ${it.files}" }

  private fun previousSection(previous: List<NamedLayer>): String? =
    if (previous.isEmpty()) {
      null
    } else {
      section(
        "The layers named last time; keep these names where they still fit:",
        previous.map { "${it.name}: ${it.prefixes.joinToString(", ")}" },
      )
    }

  /** What each folder's files are for, a few summaries per folder. */
  private fun purposeSection(
    code: List<MapFile>,
    insights: Map<String, StoredInsight>,
  ): String =
    section(
      "What files are for, by folder:",
      code
        .groupBy { it.path.substringBeforeLast('/', "") }
        .entries
        .sortedBy { it.key }
        .take(MAX_SUMMARY_FOLDERS)
        .mapNotNull { (folder, files) ->
          val summaries =
            files
              .mapNotNull { file ->
                insights[file.path]?.let {
                  "${file.path.substringAfterLast('/')}: ${it.summary.take(SUMMARY_CHARS)}"
                }
              }
              .take(SUMMARIES_PER_FOLDER)
          // A folder with no stored insight for any file is left out, but it still counts toward
          // MAX_SUMMARY_FOLDERS because take runs before mapNotNull. Grouping uses the full parent
          // folder, not two levels.
          if (summaries.isEmpty()) {
            null
          } else {
            (folder.ifEmpty { ROOT }) + "/\n" + summaries.joinToString("\n") { "    $it" }
          }
        },
    )

  /** The first [depth] folders of a path, or [ROOT] for a file at the top level. */
  internal fun folderOf(path: String, depth: Int): String {
    // For "a/b/c/F.kt" with depth 2, parts is [a, b, c] and the result is "a/b". For "F.kt", parts
    // is empty, so the result is ROOT.
    val parts = path.split('/').dropLast(1)
    return parts.take(depth).joinToString("/").ifEmpty { ROOT }
  }

  private fun section(heading: String, items: List<String>): String =
    (listOf(heading) + items.map { "  $it" }).joinToString("\n")

  companion object {
    const val PURPOSE = "codemap-layers"

    private const val INPUT_CHARS = 40_000
    private const val ROOT = "(root)"
    private const val FOLDER_DEPTH = 2
    private const val MAX_FOLDERS = 120
    private const val MAX_MODULE_LINKS = 60
    private const val MAX_SUMMARY_FOLDERS = 150
    private const val SUMMARIES_PER_FOLDER = 3
    private const val SUMMARY_CHARS = 120

    /** Prefixes that do not match a single code file are dropped. */
    fun parse(reply: String, map: CodeMap): List<NamedLayer> {
      // This uses the same "code" filter as input, so any prefix the model sees in the folder list
      // can match.
      val codePaths = map.files.values.filter { it.category == "code" }.map { it.path }
      val taken = mutableSetOf<String>()
      val layers =
        ModelJson.array(ModelJson.read(reply), "layers")
          .mapNotNull { node ->
            val name = ModelJson.text(node, "name", 40) ?: return@mapNotNull null
            // For example, " ./src/api/ " becomes "src/api". The "/" check stops "src/ap" from
            // matching "src/api/X.kt", and ROOT is dropped because it is not a real path.
            val prefixes =
              ModelJson.strings(node, "prefixes")
                .map { it.trim().removePrefix("./").trim('/') }
                .filter { prefix ->
                  prefix.isNotEmpty() &&
                    prefix != ROOT &&
                    codePaths.any { it == prefix || it.startsWith("$prefix/") }
                }
                .distinct()
            // A layer with no valid prefix, or one with no name, is skipped before take(12), so
            // the cap counts only kept layers.
            if (prefixes.isEmpty()) {
              null
            } else {
              var id = "ai:" + Keys.kebab(name).ifEmpty { "layer" }
              // Two layers whose ids come out as "ai:data" get "ai:data" and "ai:data-2"; a third
              // becomes "ai:data-2-2".
              while (!taken.add(id)) id += "-2"
              NamedLayer(id, name, ModelJson.text(node, "description", 200).orEmpty(), prefixes)
            }
          }
          .take(12)
      // Fewer than two layers count as no naming at all.
      return if (layers.size >= 2) layers else emptyList()
    }

    // The JSON keys asked for here ("layers", "name", "description", "prefixes") are the ones
    // parse reads, so they must change together. Parse accepts 2 to 12 layers, although this
    // prompt asks for 3 to 10.
    private val SYSTEM =
      """
      You are a software architect naming the architectural layers of a codebase, for a developer new to it.
      Choose 3 to 10 layers that a newcomer would recognize (for example "HTTP API", "Review engine", "Persistence",
      "Web UI"). For each give a name, one sentence on what belongs in it, and the folder path prefixes that hold it.
      Use folder paths as they are written below, without a trailing slash. Prefer whole folders over single files.
      Every code folder should fall under some layer; tests and documentation need no layer.
      Answer with JSON only: {"layers":[{"name":"...","description":"...","prefixes":["..."]}]}.
      ${UntrustedData.POLICY}
    """
        .trimIndent()
  }
}
