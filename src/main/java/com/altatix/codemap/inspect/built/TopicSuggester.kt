package com.altatix.codemap.inspect.built

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.client.response.FlowNode
import com.altatix.codemap.CodeMap
import com.altatix.codemap.DataPrompt
import com.altatix.codemap.MapFile
import com.altatix.codemap.SummaryEvidence

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Looks at a whole folder's files and suggests the design topics,
 * algorithms and techniques they show.
 *
 * Sees only each file's path, layer, length and the names it declares,
 * never a file's content.
 */
internal class TopicSuggester(private val models: AiModels) {

    /** The assembled question. */
    class Asked(val prompt: DataPrompt, internal val names: Map<String, List<String>>, internal val declared: Map<String, List<FlowNode>>)

    /** Ask the model for a folder's topics, or nothing if it has no code. */
    suspend fun suggest(map: CodeMap, folder: String): List<ScopeTopic> {
        /**
         * A folder with no code never reaches the model.
         */
        val asked = asked(map, folder) ?: return emptyList()
        return topics(asked, reply(asked))
    }

    /** Assembles the question, or null when the folder has no code. Pure. */
    fun asked(map: CodeMap, folder: String): Asked? {
        // The trailing slash keeps folder "a/b" from matching "a/bc/x.kt"; an empty folder means
        // the whole map.
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        val files = map.files.values
            .filter { it.path.startsWith(prefix) && it.language != null && it.category == "code" }
        if (files.isEmpty()) return null
        // Big files first so the cap drops the smaller ones.
        val listed = files.sortedWith(
            TopicSuggesterAskedInlinedThenByClosure(TopicSuggesterAskedInlinedCompareByDescendingClosure(map))
        ).take(MAX_FILES)
        // The names each file declares, grouped once for all of them
        // (a file with two functions shares its owner; keep it once).
        val declared = map.functions.values.filter { it.file.startsWith(prefix) }.groupBy { it.file }
        // A listed file that declares no functions still gets a key with an empty list, so
        // getValue in data() and topics() never throws for it.
        val names = listed.associate { f ->
            f.path to declared[f.path].orEmpty()
                .flatMap { listOf(it.owner, it.label.substringBefore('(')) }
                .filter { it.isNotEmpty() }.distinct()
        }
        return Asked(prompt(map, folder, listed, names, files.size), names, declared)
    }

    /** Asks the model for its raw reply. */
    suspend fun reply(asked: Asked): String = models.chat(PURPOSE, ChatRequest.builder()
        .messages(SystemMessage.from(SYSTEM), UserMessage.from(asked.prompt.sent())).build()).aiMessage().text() ?: ""

    /** Builds the topics of a reply, dropping anything the model invented. */
    fun topics(asked: Asked, reply: String): List<ScopeTopic> {
        val names = asked.names
        val declared = asked.declared
        // A repeated topic id keeps only its first entry, which keeps the model's
        // most-telling-first order.
        return ModelJson.array(ModelJson.read(reply), "topics").mapNotNull { node ->
            val topic = Topics.of(ModelJson.string(node, "id") ?: return@mapNotNull null) ?: return@mapNotNull null
            val places = ModelJson.array(node, "at").mapNotNull { at ->
                val file = ModelJson.string(at, "file")?.takeIf { names.containsKey(it) } ?: return@mapNotNull null
                val declaredName = ModelJson.string(at, "name")?.takeIf { it in names.getValue(file) } ?: return@mapNotNull null
                // The lines the declaration occupies (a class may span
                // several of the map's function ranges).
                val ranges = declared[file].orEmpty()
                    .filter { it.owner == declaredName || it.label.substringBefore('(') == declaredName }
                // The ranges are never empty: the name passed the check above, so it came from one
                // of these same entries as an owner or a label, and minOf and maxOf cannot throw.
                SummaryEvidence(file, ranges.minOf { it.startLine }, ranges.maxOf { it.endLine }, declaredName)
            }.distinct()
            if (places.isEmpty()) null else ScopeTopic(topic, "model", places)
        }.distinctBy { it.topic.id }
    }

    private fun prompt(
        map: CodeMap, folder: String, listed: List<MapFile>, names: Map<String, List<String>>, all: Int
    ): DataPrompt {
        val task = "Suggest topics for the folder below."
        val what = "Folder: ${folder.ifEmpty { "(the whole codebase)" }}\n\n"
        return DataPrompt(task, what + data(map, listed, names, all), "folder-files")
    }

    private fun data(map: CodeMap, listed: List<MapFile>, names: Map<String, List<String>>, all: Int): String {
        val data = StringBuilder()
        data.appendLine("Catalog (id | domain | title):")
        for (t in Topics.ALL) data.appendLine("- ${t.id} | ${t.domain} | ${t.title}")
        data.appendLine().appendLine("Files (path | layer | lines | what it declares):")
        val layerName = map.layers().associate { it.id to it.name }
        for (f in listed.sortedWith(TopicSuggesterDataLambdaInlinedSortedByClosure0x1()))
            // A missing layer or an empty name list shows as "-" so each line keeps four fields.
            data.appendLine(
                "- ${f.path} | ${layerName[map.layerOf(f)] ?: "-"} | ${f.lines} | " +
                    names.getValue(f.path).joinToString(", ").ifEmpty { "-" }
            )
        // The count covers every code file, not just the listed ones: 200 files capped at 150
        // gives "50 smaller files of the folder are not listed."
        if (all > listed.size) data.appendLine("${all - listed.size} smaller files of the folder are not listed.")
        return data.toString()
    }

    companion object {
        const val PURPOSE = "codemap-topics"

        /** Bounds the prompt on a very big folder. */
        private const val MAX_FILES = 150

        /** Whether a reply holds a parseable answer at all. */
        fun readable(reply: String): Boolean = ModelJson.read(reply) != null

        /**
         * The dropping rules stated here are the ones topics() applies to the reply.
         */
        val SYSTEM = """You help a developer pick what to be quizzed on in a codebase. You are given a catalog of topics (design patterns, algorithms, techniques)
and a folder's files with what each declares. Pick the topics this code shows, the most telling first, at most 12. Answer with JSON only:
{"topics":[{"id":"<catalog id>","at":[{"file":"<path from the list>","name":"<a name that file declares, from the list>"}]}]}
- id: copied exactly from the catalog. Never a topic of your own.
- at: 1 to 8 declarations that show the topic, each a file and a name copied exactly from that file's line. Anything not in the list is dropped,
  and a topic with nothing left is dropped.
Pick a topic only when the names make it plain; fewer, surer topics are better. No prose, no markup, no links.
""" + UntrustedData.POLICY
    }
}
