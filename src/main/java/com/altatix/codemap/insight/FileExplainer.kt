package com.altatix.codemap.insight

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredInsight
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Asks the model to describe one batch of files at a time. It is handed each file's header, its
 * symbol signatures and what it calls into and is called from.
 */
class FileExplainer(
    private val models: AiModels,
    private val workspace: WorkspaceManager,
) {

    suspend fun explain(
        map: CodeMap,
        batch: List<MapFile>,
        known: Map<String, StoredInsight>,
        model: String,
    ): List<StoredInsight> {
        val sections =
            batch.map { file -> UntrustedData.fence(describe(map, file, known), "file:${file.path}") }
        val reply =
            models
                .chat(
                    PURPOSE,
                    ChatRequest.builder()
                        .messages(SystemMessage.from(SYSTEM), UserMessage.from(sections.joinToString("\n\n")))
                        .build(),
                )
                .aiMessage()
                .text()
                .orEmpty()
        // Only files of this batch are kept, with the hash we hold for them.
        return parse(reply, batch.associate { it.path to it.hash.orEmpty() }, model)
    }

    /** The text the model reads for one file: header, declarations and neighbours. */
    suspend fun describe(
        map: CodeMap,
        file: MapFile,
        known: Map<String, StoredInsight>,
    ): String {
        val outline = workspace.outline(file.path)
        // The header runs up to the first symbol; without an outline the first 40 lines are taken.
        val firstSymbol = outline.minOfOrNull { it.startLine } ?: Int.MAX_VALUE
        val headerEnd = if (outline.isEmpty()) 40 else (firstSymbol - 1).coerceIn(1, 25)
        // A file with no outline is allowed a longer header (1,600 characters) because it has no
        // declarations to show. Otherwise the header is cut at 900.
        val header = workspace.lines(file.path, 1, headerEnd)?.text.orEmpty().take(if (outline.isEmpty()) 1_600 else 900)
        // At most 40 declarations are listed, each on one line of up to 140 characters. A blank
        // signature falls back to the symbol's name.
        val declarations = outline
            .take(40)
            .joinToString("\n") { symbol ->
                "  ${symbol.kind} " + symbol.signature.ifBlank { symbol.name }
                    .replace(Regex("\\s+"), " ")
                    .take(140)
            }

        fun neighbour(path: String): String =
            path + (known[path]?.summary?.let { " — " + it.take(110) } ?: "")

        // Only the three strongest links, by calls plus references, are listed. On a tie the map's
        // order is kept. A neighbour with no stored insight is shown as its bare path.
        val imports = map.outgoing[file.path].orEmpty()
            .sortedByDescending { it.calls + it.references }
            .take(3)
            .map { neighbour(it.to) }
        val callers = map.incoming[file.path].orEmpty()
            .sortedByDescending { it.calls + it.references }
            .take(3)
            .map { neighbour(it.from) }

        // The whole section is cut at FILE_CHARS, so when it overflows the later parts go first:
        // callers, then calls into.
        return buildString {
            appendLine("### ${file.path} (${file.language ?: "?"}, ${file.lines} lines, layer by path: ${map.layerOf(file)})")
            if (header.isNotBlank()) appendLine("Header:\n${header.trimEnd()}")
            if (declarations.isNotBlank()) appendLine("Declarations:\n$declarations")
            if (imports.isNotEmpty()) appendLine("Calls into: ${imports.joinToString("; ")}")
            if (callers.isNotEmpty()) appendLine("Called from: ${callers.joinToString("; ")}")
        }.take(FILE_CHARS)
    }

    companion object {
        const val PURPOSE = "codemap-summaries"

        /** Version of the prompt, stored with each insight. */
        const val PROMPT_VERSION = 1

        /** Files asked about in one request. */
        const val BATCH = 20

        /** What the model reads per file. */
        const val FILE_CHARS = 3_000

        /**
         * With a full batch of 20 files, these come to 350 + 20 × 600 = 12,350 input tokens and 20
         * × 70 = 1,400 output tokens per request.
         */
        const val INPUT_TOKENS_PER_FILE = 600L
        const val OUTPUT_TOKENS_PER_FILE = 70L
        const val INPUT_TOKENS_PER_CALL = 350L

        private val SYSTEM =
            """
      You explain the files of a codebase to a developer who is new to it. For each file below write:
      - summary: one or two sentences on what the file is for and the part it plays in the project. Name concrete
        things it handles or calls. Do not start with "This file".
      - tags: 3 to 5 lowercase hyphenated keywords, such as entry-point, http-handler, persistence, parsing, test-fixture.
      - complexity: simple, moderate or complex, judged from its declarations and size.
      - note: only when the file shows a language or framework pattern worth learning, one sentence; otherwise leave it out.
      Base everything on what is shown. Do not guess what is not there.
      Answer with JSON only: {"files":[{"path":"...","summary":"...","tags":["..."],"complexity":"...","note":"..."}]}.
      Use each path exactly as given and describe only the files listed.
      ${UntrustedData.POLICY}
    """
                .trimIndent()

        /**
         * A complexity word not listed here maps to null, so no complexity is stored for that
         * file.
         */
        private val COMPLEXITY = mapOf(
            "simple" to "simple",
            "low" to "simple",
            "easy" to "simple",
            "trivial" to "simple",
            "moderate" to "moderate",
            "medium" to "moderate",
            "intermediate" to "moderate",
            "complex" to "complex",
            "high" to "complex",
            "hard" to "complex",
            "difficult" to "complex",
        )

        /** One answer of the format above. Anything that does not name one of the files sent, or that the
         *  model describes twice, is dropped. */
        fun parse(reply: String, sent: Map<String, String>, model: String): List<StoredInsight> =
            ModelJson.array(ModelJson.read(reply), "files").mapNotNull { node ->
                val path = ModelJson.text(node, "path", 1_024)?.removePrefix("./") ?: return@mapNotNull null
                val hash = sent[path] ?: return@mapNotNull null // never sent this file, so nothing to store against
                val summary = ModelJson.text(node, "summary", 400) ?: return@mapNotNull null
                // Tags are normalised before the length check, so "HTTP Handler!" becomes
                // "http-handler". When a path comes back twice, the first entry is kept.
                StoredInsight(
                    path = path,
                    hash = hash,
                    summary = summary,
                    tags = ModelJson.strings(node, "tags")
                        .map(::tag)
                        .filter { it.length in 2..30 }
                        .distinct()
                        .take(5),
                    complexity = ModelJson.text(node, "complexity", 20)?.lowercase()?.let(COMPLEXITY::get),
                    note = ModelJson.text(node, "note", 240),
                    model = model,
                    promptVersion = PROMPT_VERSION,
                )
            }.distinctBy { it.path }

        /** Lowercase words joined by hyphens. */
        fun tag(raw: String): String =
            raw.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }
}
