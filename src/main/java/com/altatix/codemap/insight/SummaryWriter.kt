/*
 * Builds a page summary for one file or one folder by turning workspace and `CodeMap` data into a
 * prompt, sending it fenced as untrusted data through `AiModels.chat`, and reading the JSON reply.
 * Each reply list then goes through a `SummaryChecker` built from what may be cited, and the kept
 * statements become a `StoredSummary`. A file is citable by its own lines and outline symbols, and
 * a folder by its files' paths and function names. Findings are read only for file summaries, and
 * a failed or unreadable reply gives null rather than an empty summary.
 */
package com.altatix.codemap.insight

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.client.response.SymbolResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredFinding
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.inspect.built.Topics
import com.altatix.sourceparser.ParseLimit
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/**
 * Writes the summary at the top of a file's or a folder's page: short statements the model writes and [SummaryChecker] keeps only
 * where their evidence holds.
 *
 * A file is summarized from its numbered source and parsed outline, a folder from its files, links and README.
 */
class SummaryWriter(
    private val models: AiModels,
    private val workspace: WorkspaceManager,
) {
    /**
     * The model call comes first, and the checker is built only after it, so a null reply ends the
     * method before the per-line data is computed.
     */
    suspend fun file(map: CodeMap, f: MapFile): StoredSummary? {
        val text = String(workspace.file(f.path), Charsets.UTF_8)
        val outline = workspace.outline(f.path).sortedWith(SummaryWriterFileInlinedSortedByClosure())
        // Call counts per callable symbol, from the index.
        val incoming = outline.filter { it.callable }.associate { symbol ->
            symbol.id to workspace.edges(symbol.id, false).count { it.type == "call" }
        }
        // The model reads the text built from the raw file, its sorted outline and the call
        // counts; only that text is used from here on.
        val source = SourceForModel.of(text, outline, incoming)
        // The source tag `file:<path>` goes to `UntrustedData.fence` beside the content, so the
        // fenced block names where it came from.
        val reply =
            ask(
                FILE_SYSTEM,
                "Summarize the file below.",
                "File: ${f.path}\n" + fileInput(map, f, outline, source.text),
                "file:${f.path}",
            ) ?: return null
        // These outline names are passed to the checker as the file's citable words, alongside its
        // line count and per-line data.
        val symbolNames = outline.map { it.name }.toSet()
        // This per-line data is computed on `ParseLimit.dispatcher`, so the coroutine suspends
        // here until that work finishes.
        val byLine = withContext(ParseLimit.dispatcher, SummaryWriterFileByLineClosure(f, text))
        val checker =
            SummaryChecker(
                mapOf(f.path to Citable(text.lines().size, byLine, symbolNames)),
                outline.flatMap { symbol ->
                    val citable = CitableSymbol(symbol.name, f.path, symbol.startLine, symbol.endLine)
                    // Each symbol is keyed by both its id and its name, because the prompt lets
                    // the model cite either; when two symbols share a name, `toMap` keeps the last
                    // one.
                    listOf(symbol.id to citable, symbol.name to citable)
                }.toMap(),
                f.path,
            )
        // `false` marks a file summary, and a missing hash is stored as an empty string; `what`
        // and `how` keep at most 4 statements each and `aware` keeps at most 5.
        return StoredSummary(
            f.path,
            false,
            f.hash ?: "",
            checker.statements(ModelJson.array(reply, "what"), MAX_PROSE),
            checker.statements(ModelJson.array(reply, "how"), MAX_PROSE),
            checker.statements(ModelJson.array(reply, "aware"), MAX_AWARE),
            model(),
            findings(reply, checker),
        )
    }

    /**
     * An empty folder means the project root, whose prefix is empty and so matches every file; for
     * `src/app` the prefix is `src/app/`, so `src/application/X.kt` is not taken in.
     */
    suspend fun folder(map: CodeMap, folder: String, hash: String, known: Map<String, String>): StoredSummary? {
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        val files = map.files.values.filter { it.path.startsWith(prefix) }
        val node = folder.ifEmpty { "(the whole project)" }
        val reply =
            ask(
                FOLDER_SYSTEM,
                "Summarize the folder below.",
                "Folder: $node\n" + folderInput(map, folder, files, known),
                "folder:${folder.ifEmpty { "(root)" }}",
            ) ?: return null
        val functions = map.functions.values.filter { it.file.startsWith(prefix) }
        // Each file's citable names are its functions' owners plus each label cut at `(`, so
        // `run(x: Int)` gives `run`; empty owners are dropped.
        val symbolsByFile =
            functions.groupBy { it.file }.mapValues { (_, members) ->
                members.flatMap { listOf(it.owner, it.label.substringBefore('(')) }.filter { it.isNotEmpty() }.toSet()
            }
        // No per-line data is given, since the folder prompt shows no sources; the file's base
        // name is added too, so `src/a/Foo.kt` adds `Foo`.
        val citable =
            files.associate { file ->
                file.path to
                    Citable(
                        file.lines,
                        null,
                        symbolsByFile[file.path].orEmpty() + file.path.substringAfterLast('/').substringBefore('.'),
                    )
            }
        val symbols = functions.associate { it.id to CitableSymbol(it.label.substringBefore('('), it.file, it.startLine, it.endLine) }
        val checker = SummaryChecker(citable, symbols, null)
        // `true` marks a folder summary, and the findings argument is left out, so the
        // constructor's default applies.
        return StoredSummary(
            folder,
            true,
            hash,
            checker.statements(ModelJson.array(reply, "what"), MAX_PROSE),
            checker.statements(ModelJson.array(reply, "how"), MAX_PROSE),
            checker.statements(ModelJson.array(reply, "aware"), MAX_AWARE),
            model(),
        )
    }

    /**
     * The findings the model names: each needs a known topic and a `here` that [SummaryChecker] accepts like any other statement.
     * A `why` or `title` that is empty or too long falls back to the topic's own; one finding per topic, at most [MAX_FINDINGS].
     */
    private fun findings(reply: JsonNode, checker: SummaryChecker): List<StoredFinding> =
        ModelJson.array(reply, "findings").mapNotNull { item ->
            val topic = Topics.of(ModelJson.string(item, "topic") ?: return@mapNotNull null) ?: return@mapNotNull null
            // A finding whose `here` the checker rejects is dropped in full, together with its
            // topic, title and `why`.
            val statement = checker.statement(item, "here") ?: return@mapNotNull null
            // Lines are trimmed and joined with spaces, so `"a\n  b"` becomes `"a b"`; an empty
            // result, or one over 600 characters, falls back to `topic.why`.
            val why =
                ModelJson.string(item, "why")?.split('\n')?.joinToString(" ") { it.trim() }?.trim()
                    ?.takeIf { it.isNotEmpty() && it.length <= WHY_GUARD } ?: topic.why
            // Invalid findings are removed before `distinctBy` and `take` run, so they never use
            // one of the 6 slots; among findings with the same topic, the first one wins.
            StoredFinding(
                topic.id,
                ModelJson.string(item, "title")?.trim()?.takeIf { it.isNotEmpty() && it.length <= TITLE_GUARD } ?: topic.title,
                statement.text,
                why,
                statement.evidence,
            )
        }.distinctBy { it.topic }.take(MAX_FINDINGS)

    /**
     * `lightModel` is preferred when it is set, and the name returned is the one recorded in the
     * summary.
     */
    private fun model(): String =
        models.settings.lightModel
            ?: models.settings.model

    private suspend fun ask(
        system: String,
        lead: String,
        content: String,
        source: String,
    ): JsonNode? {
        // The lead sentence sits outside the fence, while the whole built input goes inside it.
        val request =
            ChatRequest.builder()
                .messages(
                    SystemMessage.from(system),
                    UserMessage.from("$lead\n\n" + UntrustedData.fence(content, source)),
                )
                .build()
        // A reply with no text is read as an empty string, and the null that `ModelJson.read` can
        // return is passed up, which makes `file` and `folder` return null.
        return ModelJson.read(models.chat(PURPOSE, request).aiMessage().text().orEmpty())
    }

    private fun fileInput(
        map: CodeMap,
        file: MapFile,
        outline: List<SymbolResponse>,
        source: String,
    ): String =
        buildString {
            appendLine("What the page already shows above your words (do not restate it):")
            // The layer's display name is used when `layers()` has an entry with that id;
            // otherwise the raw value from `layerOf` is shown.
            val layer = map.layers().firstOrNull { it.id == map.layerOf(file) }?.name ?: map.layerOf(file)
            appendLine("- layer: $layer; lines: ${file.lines}")
            // These incoming links are read a second time below to pick out the test callers.
            val incoming = map.incoming[file.path].orEmpty()
            line(
                this,
                "files that depend on it",
                incoming.sortedWith(SummaryWriterFileInputLambdaInlinedSortedByDescendingClosure0x1()).map { it.from },
            )
            line(
                this,
                "files it depends on",
                map.outgoing[file.path].orEmpty().sortedWith(SummaryWriterFileInputLambdaInlinedSortedByDescendingClosure0x2()).map { it.to },
            )
            // A caller missing from `map.files` gives a null category, so it is never listed as a
            // test.
            line(
                this,
                "tests that call it",
                incoming.map { it.from }.filter { map.files[it]?.category == "test" },
            )
            line(this, "entry points in it", map.entries.filter { it.file == file.path }.map { it.label })
            // The symbol block is left out entirely when the outline is empty, so the model is not
            // asked to cite ids that do not exist.
            if (outline.isNotEmpty()) {
                appendLine()
                appendLine("Its types and functions (id | name | lines), to cite by id:")
                for (symbol in outline) {
                    // Owner and name are joined with a dot, as in `Foo.bar`, or just `bar` when
                    // the owner is empty.
                    val name = listOf(symbol.owner, symbol.name).filter { it.isNotEmpty() }.joinToString(".")
                    appendLine("- ${symbol.id} | $name | ${symbol.startLine}-${symbol.endLine}")
                }
            }
            appendLine()
            appendLine("Source, each line with its number:")
            append(source)
        }

    private suspend fun folderInput(
        map: CodeMap,
        folder: String,
        files: List<MapFile>,
        known: Map<String, String>,
    ): String =
        buildString {
            val prefix = if (folder.isEmpty()) "" else "$folder/"
            val code = files.filter { it.category == "code" }
            // Only a direct child whose name starts with `readme` in any case counts: with prefix
            // `docs/`, `docs/README.md` matches but `docs/guide/readme.md` does not, and the first
            // match in tree order is used.
            val readme =
                workspace.tree().files.firstOrNull {
                    it.startsWith(prefix) && !it.substring(prefix.length).contains('/') &&
                        it.substring(prefix.length).lowercase().startsWith("readme")
                }
            appendLine("What the page already shows above your words (do not restate it):")
            // The file count covers every category, but the line count adds up only files whose
            // category is `code`.
            appendLine("- ${files.size} files, ${code.sumOf { it.lines }} lines of code")
            // Files are grouped by their first path segment below the folder, so a file directly
            // inside the folder forms its own part under its own name.
            val parts =
                files.groupBy { it.path.substring(prefix.length).substringBefore('/') }.entries
                    .sortedWith(SummaryWriterFolderInputLambdaInlinedSortedByDescendingClosure2x1())
            appendLine("- parts: ${parts.joinToString(", ") { (part, group) -> "$part (${group.size} files, ${group.sumOf { it.lines }} lines)" }}")
            // At the root the prefix is empty and every path starts with it, so both this list and
            // the callee list are always empty there.
            val callers = map.fileLinks.filter { !it.from.startsWith(prefix) && it.to.startsWith(prefix) }.map { it.from }.distinct()
            if (callers.isNotEmpty()) {
                appendLine("- used from outside by: ${callers.joinToString(", ")}")
            }
            val callees = map.fileLinks.filter { it.from.startsWith(prefix) && !it.to.startsWith(prefix) }.map { it.to }.distinct()
            if (callees.isNotEmpty()) {
                appendLine("- uses outside: ${callees.joinToString(", ")}")
            }
            if (readme != null) {
                appendLine()
                appendLine("Its README ($readme):")
                appendLine(readmeText(String(workspace.file(readme), Charsets.UTF_8)))
            }
            val ordered = code.sortedWith(SummaryWriterFolderInputLambdaInlinedSortedByDescendingClosure2x2())
            // Only the first 150 files in the sorted order are listed, and the rest are given as a
            // count.
            val listed = ordered.take(MAX_FILES)
            appendLine()
            appendLine("Its code files (path | lines | what is known of it), to cite by path:")
            for (file in listed) {
                val fact = known[file.path]
                appendLine("- ${file.path} | ${file.lines}${if (fact != null) " | $fact" else ""}")
            }
            if (ordered.size > listed.size) {
                appendLine("(${ordered.size - listed.size} smaller files are not listed.)")
            }
        }

    private fun line(
        out: StringBuilder,
        label: String,
        values: List<String>,
    ) {
        // An empty list adds no line, so the prompt never shows a label with nothing after it.
        if (values.isNotEmpty()) {
            out.appendLine("- $label: ${values.joinToString(", ")}")
        }
    }

    companion object {
        /**
         * This purpose string goes with every chat request made here.
         */
        const val PURPOSE = "codemap-summary"
        private const val MAX_FILES = 150
        private const val MAX_PROSE = 4
        private const val MAX_FINDINGS = 6
        private const val WHY_GUARD = 600
        private const val TITLE_GUARD = 80
        private const val MAX_AWARE = 5

        /** The statement rules shared by the file and the folder prompts. */
        private const val RULES = """
      The reader already sees the name, kind, layer and counts above your words: do not restate them.
      Every statement is one sentence with its evidence: the symbols or lines of the code it is about. A statement is shown only if its evidence
      is real and its words name something that is there (a function, a type, a key, a value), so write each one about something you can point
      at, and name it in backticks.
      - what: 2 or 3 statements on what this code does: the concrete mechanism, the specific types, functions, keys and values involved, the order
        of steps, the condition that switches behaviour. Something a reader could only learn from THIS code.
      - how: the key idea or mechanism a reader would have to dig for, as 0 to 2 statements. Leave it empty when there is none worth saying.
      - aware: 0 to 5 things to be aware of: side effects, ordering or threading assumptions, swallowed errors, surprising defaults, invariants,
        tight coupling, "change X and Y breaks". Each states the concrete fact and its consequence.
      Return nothing for a part rather than pad it: empty lists are right answers, and trivial code (a DTO, constants) gets one statement or none.
      Backticks for code names; no other markup, no links.
    """

        private const val README_LINES = 300

        /**
         * The README as the model reads it on a folder: whole when it is short, else its headings and the first paragraph under each.
         */
        fun readmeText(text: String): String {
            // A README of 300 lines or fewer is returned whole; a longer one is cut to its
            // headings and the first paragraph under each.
            val lines = text.lines()
            if (lines.size <= README_LINES) {
                return text.trimEnd()
            }
            val kept = mutableListOf<String>()
            // A heading reopens the paragraph. The first blank line after kept text closes it and
            // adds one blank line, except directly after a heading, where the blank is skipped.
            // From `# A`, blank, `p1`, `p2`, blank, `p3`, `## B`, `q`, the kept lines are `# A`,
            // `p1`, `p2`, blank, `## B`, `q`.
            var openParagraph = true
            for (line in lines) {
                when {
                    line.startsWith("#") -> {
                        kept += line
                        openParagraph = true
                    }
                    line.isBlank() ->
                        if (kept.lastOrNull()?.startsWith("#") != true && openParagraph && kept.isNotEmpty()) {
                            kept += ""
                            openParagraph = false
                        }
                    openParagraph -> kept += line
                }
            }
            // A note giving the full line count is added, so the model knows that text was left
            // out.
            return kept.joinToString("\n").trimEnd() +
                "\n(The README is ${lines.size} lines: its headings and the first paragraph under each are shown, the rest left out.)"
        }

        /**
         * The file prompt asks for evidence by symbol or line range and lists each topic in
         * `Topics.ALL` with its title and domain.
         */
        private val FILE_SYSTEM =
            """
            You write the summary a developer reads at the top of a page about one file, before they read its code. Answer with JSON only:
            {"what":[{"text":"…","evidence":[{"symbol":"<id or name from the list>"} or {"lines":[first,last]}]}],"how":[…the same…],"aware":[…the same…],
             "findings":[{"topic":"<id>","title":"<a few words>","here":"<what it means in this code, one or two sentences>","why":"<what it costs or buys here>","evidence":[…]}]}
            Lines are the numbers at the start of each source line.
            """.trimIndent() + "\n" + RULES.trimIndent() + "\n" +
                """
                - findings: 0 to $MAX_FINDINGS things about how this code is built that a reader should know by name: a design pattern, an algorithm, or a technique of a
                  domain (AI, data, systems, web, security, infra, UI, testing). The topic is one of these ids and no other; `here` is grounded like any
                  statement (evidence that is real, words that name what is there). No finding is a right answer.
                """.trimIndent() + "\n" +
                Topics.ALL.joinToString("\n") { "        ${it.id}: ${it.title} (${it.domain})" } + "\n" +
                UntrustedData.POLICY

        /**
         * The folder prompt asks for evidence by file path and has no findings key, matching the
         * path-keyed citable map that `folder` builds.
         */
        private val FOLDER_SYSTEM =
            """
            You write the summary a developer reads at the top of a page about one folder of a codebase, from its README, its facts and what is known of
            its files (you are not shown their sources: say nothing you cannot ground in what you are shown). Answer with JSON only:
            {"what":[{"text":"…","evidence":[{"file":"<path from the list>"}]}],"how":[…the same…],"aware":[…the same…]}
            """.trimIndent() + "\n" + RULES.trimIndent() + "\n" + UntrustedData.POLICY
    }
}
