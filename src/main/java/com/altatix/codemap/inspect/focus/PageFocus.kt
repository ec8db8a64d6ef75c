/*
 * Answers a named focus over one file or folder page and returns an InspectFocusResponse stamped
 * with the map's snapshot. When usable models are present, the prompt carries the focus as lead
 * and the page's item lines as data, and the JSON reply is parsed and handed to a FocusChecker,
 * which builds the sections and blocks. Otherwise, workspace search hits are narrowed to the page
 * and matched with the focus words. The mode field records which of the two paths produced the
 * answer.
 */
package com.altatix.codemap.inspect.focus

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.client.response.FocusSection
import com.altatix.client.response.InspectFocusResponse
import com.altatix.client.response.block.ListBlock
import com.altatix.codemap.CodeMap
import com.altatix.codemap.DataPrompt
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * One call answers a named focus over the whole page: which chapters hold it,
 * what each chapter shows, and a few pictures. The AI reads the page's items
 * and picks, by id, what matters for the focus; the reply is checked against
 * the page by [FocusChecker].
 * With no AI it answers from the words of the focus alone ([WordMatcher]).
 */
internal class PageFocus(
    private val map: CodeMap,
    private val workspace: WorkspaceManager,
    private val models: AiModels?,
) {

    /**
     * A null models object and models whose settings report unavailable both fall through to the
     * word path.
     */
    suspend fun focus(page: InspectPage, focus: String): InspectFocusResponse {
        val ai = models?.takeIf { it.settings.available }
        return if (ai != null) {
            val prompt = prompt(page, focus)
            checked(ai, page, focus, ask(ai, prompt))
        } else {
            byWords(page, focus)
        }
    }

    /** The focus is the question; the page's item lines are the data. */
    fun prompt(page: InspectPage, focus: String): DataPrompt =
        DataPrompt(lead = "Focus: $focus", data = page.describe(), source = "page-items")

    /**
     * The system instructions and the sent form of the prompt go in a single chat request under
     * the PURPOSE tag.
     */
    suspend fun ask(models: AiModels, prompt: DataPrompt): String {
        val reply = models.chat(
            purpose = PURPOSE,
            request = ChatRequest.builder()
                .messages(SystemMessage.from(SYSTEM), UserMessage.from(prompt.sent()))
                .build(),
        )
        // A reply with no text becomes an empty string, so checked always receives a non-null
        // string.
        return reply.aiMessage().text().orEmpty()
    }

    suspend fun checked(
        models: AiModels,
        page: InspectPage,
        focus: String,
        reply: String,
    ): InspectFocusResponse {
        // The parsed value goes to the checker unchanged, even when parsing yields null (see
        // readable).
        val read = ModelJson.read(reply)
        val checker = FocusChecker(page, map, workspace)
        // Only this path fills model, with the light model when one is set; byWords leaves it at
        // its default.
        return InspectFocusResponse(
            path = page.path,
            folder = page.folder,
            focus = focus,
            mode = "model",
            sections = checker.sections(read),
            blocks = checker.blocks(read),
            model = model(models),
            snapshot = map.snapshot,
        )
    }

    /** Marks the page's items from the focus words and the search hits inside this page. */
    suspend fun byWords(page: InspectPage, focus: String): InspectFocusResponse {
        // The trailing slash keeps sibling names out, so "src/app" becomes "src/app/" and
        // "src/application.kt" does not match; the root page's empty path gives an empty prefix
        // that matches every hit.
        val prefix = if (page.path.isEmpty()) "" else "${page.path}/"
        // The limit of 8 applies before the page filter, so fewer hits can remain.
        val hits = workspace.search(focus, limit = SEARCH_HITS).hits
            .filter { if (page.folder) it.file.startsWith(prefix) else it.file == page.path }
        val marks = WordMatcher.marks(focus, page.items, hits)
        // Every chapter of the page gets a section in key order, with an empty mark list when
        // nothing matched.
        val sections = page.sections.keys.map { FocusSection(it, marks[it].orEmpty()) }
        // Each mark is looked up by its chapter and id, and marks with no matching item are
        // dropped; an item marked in two chapters yields its row only once.
        val rows = sections
            .flatMap { section -> section.marks.mapNotNull { itemId ->
                page.items.firstOrNull { it.section == section.section && it.id == itemId }?.row
            } }
            .distinctBy { it.id }
        // Blocks hold at most one list of the marked rows, or nothing when no row was found.
        return InspectFocusResponse(
            path = page.path,
            folder = page.folder,
            focus = focus,
            mode = "words",
            sections = sections,
            blocks = if (rows.isEmpty()) emptyList() else listOf(ListBlock(rows)),
            snapshot = map.snapshot,
        )
    }

    companion object {
        private const val SEARCH_HITS = 8
        const val PURPOSE = "codemap-focus"

        /**
         * The untrusted-data policy is appended after the trimmed instructions, on its own line.
         */
        val SYSTEM = """
            You help a developer read one file or folder with a focus they name. You are given the page's chapters and, under each, the items it shows,
            one per line: `- id | name | detail | place`. Answer with JSON only:
            {"sections":[{"section":"<chapter>","marks":["<id>",...],"line":"<one sentence: what this chapter shows about the focus>"}],
             "blocks":[...]}
            - marks: ids copied exactly from that chapter's lines, only the items that matter for the focus. A chapter with nothing on the focus: no marks, no line.
            - line: one short sentence that names the marked items; no line without marks.
            - blocks: at most 3 pictures of the focus, each one of:
              {"kind":"path","symbols":["<id>",...]}  a chain of calls, in order, by function ids from the page
              {"kind":"code","file":"<path>","startLine":N,"endLine":M,"title":"<few words>"}  at most 60 lines of a file on the page
              {"kind":"graph","files":["<path>",...]}  2 to 12 files on the page; the calls between them are drawn
              {"kind":"list","items":["<id>",...]}  items of the page
              {"kind":"activity_diagram","symbol":"<function id>"}  one function's paths
            Never invent an id, a file or a line: anything not on the page is dropped. No markup, no links.
        """.trimIndent() + "\n" + UntrustedData.POLICY

        /** The light model when one is set, else the main model. */
        fun model(models: AiModels): String =
            models.settings.lightModel ?: models.settings.model

        /**
         * Reports whether a reply parses as model JSON at all.
         */
        fun readable(reply: String): Boolean = ModelJson.read(reply) != null
    }
}
