package com.altatix.codemap.inspect

import com.altatix.client.response.InspectSummary
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.Fact
import com.altatix.client.response.block.FactsBlock
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.GraphBlockEdge
import com.altatix.client.response.block.GraphBlockNode
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow
import com.altatix.client.response.block.TextBlock
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.MapLink
import com.altatix.codemap.StoredInsight
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.inspect.built.BuiltInspector
import com.altatix.codemap.inspect.references.BuildFiles
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.codemap.inspect.references.ReferencesInspector
import com.altatix.sourceparser.Language
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.CancellationException

/**
 * Builds the summary card and the sections (What, Where it sits, Inside,
 * Built and References) for a single file.
 *
 * The facts come from the code map's file records, its links between files
 * and the symbols the index extracted from this file. [insights] holds the
 * prose a model stored about a file; What shows it.
 */
class FileInspector(
    private val map: CodeMap,
    private val insights: Map<String, StoredInsight>,
    private val workspace: WorkspaceManager,
    private val aiAvailable: Boolean = false,
    // The stored AI summary for a path, if any.
    private val summaryOf: (String) -> StoredSummary? = { null },
    // Kept descriptions for the References section; may be null.
    private val descriptions: KeptDescriptions? = null,
) {
    private val tones = LayerTones(map.layers())
    private val built = BuiltInspector(map, workspace, summaryOf)

    /**
     * Fetch the contents of one of the sections this inspector exposes. Throws a WorkspaceException if the
     * section string is not recognised.
     */
    suspend fun section(path: String, section: String): List<Block> = when (section) {
        // An unknown section throws a 400 error that lists "summary" and every section.
        WHAT -> what(path)
        WHERE -> where(path)
        INSIDE -> inside(path)
        BUILT -> built.file(path)
        // Built per call. Its file reads go through the BuiltInspector.
        REFERENCES -> ReferencesInspector(map, workspace, descriptions) { built.read(it) }.file(path)
        else -> throw WorkspaceException(
            400,
            "A file has the sections ${(listOf(SUMMARY) + SECTIONS).joinToString()}"
        )
    }

    /** The prepared card for a file: the top header. */
    suspend fun summary(path: String): InspectSummary {
        val fileName = path.substringAfterLast('/')
        // A file missing from the map still gets a card. A build file is marked as having
        // references that cannot be proven.
        val file = map.files[path] ?: return InspectSummary(
            headline = "$fileName is not on the map yet.",
            how = HOW,
            headerFacts = emptyList(),
            statFacts = emptyList(),
            unprovable = if (BuildFiles.isBuildFile(path)) listOf("references") else emptyList()
        )

        val outline = outline(file)
        val callables = outline.count { it.callable }
        val layerId = map.layerOf(file)
        val layer = map.layers().firstOrNull { it.id == layerId }
        // Falls back to the raw layer id when the id is not among the map's layers.
        val layerName = layer?.name ?: layerId
        val kind = kindOf(file, outline)
        // Tests are the incoming links whose caller file is in the "test" category.
        val tests = map.incoming[path].orEmpty().count { map.files[it.from]?.category == "test" }

        // Only nonzero counts are mentioned. With both zero the headline says "on its own".
        val used = listOfNotNull(
            file.fanIn.takeIf { it > 0 }?.let { "used by ${plural(it, "file")}" },
            file.fanOut.takeIf { it > 0 }?.let { "uses ${plural(it, "file")}" }
        ).ifEmpty { listOf("on its own") }.joinToString(", ")
        // Everything before the first dot, so "Foo.test.kt" gives "Foo".
        val headline =
            "${fileName.substringBefore('.')}: ${article(kind)} $kind in the $layerName " +
                "layer, $used."

        // The sentence about the model is added only when an insight is stored for this path.
        val how = HOW + if (path in insights) {
            " The AI summary in What was written by the model when you explained this " +
                "codebase."
        } else {
            ""
        }

        val stored = summaryOf(path)
        // AI state is only offered when AI is available and the file has a language. An unknown
        // hash is passed as an empty string.
        val ai = AiSummary(stored, file.hash.orEmpty(), aiAvailable && file.language != null)

        // aboutKind is cleared afterwards when ownWords found nothing, so "code" never labels an
        // absent text.
        return InspectSummary(
            headline = headline,
            how = how,
            headerFacts = listOfNotNull(
                Fact("lines", compact(file.lines)),
                Fact("functions", compact(callables)).takeIf { file.language != null },
            ),
            statFacts = listOf(
                Fact("Callers", compact(file.fanIn), "in"),
                Fact("Callees", compact(file.fanOut), "out"),
                Fact("Functions", compact(callables), "functions"),
                // Flagged when no test file calls into a code file.
                Fact(
                    "Tests",
                    compact(tests),
                    "tests",
                    tone = "orange".takeIf { tests == 0 && file.category == "code" }
                ),
            ),
            about = ownWords(file, outline),
            aboutKind = "code",
            sections = ai.blocks,
            aiState = ai.state,
            aiTool = ai.model
        ).let { if (it.about == null) it.copy(aboutKind = null) else it }
    }

    // What a file says about itself: the doc comment above its main type,
    // read from the current working tree, or the file's header comment as a
    // fallback.
    private suspend fun ownWords(file: MapFile, outline: List<SymbolResponse>): String? {
        // A file without a language is not read at all.
        val lang = file.language ?: return null
        val text = try {
            String(workspace.file(file.path), Charsets.UTF_8)
        } catch (e: CancellationException) {
            // Rethrown before the generic catch below, so coroutine cancellation is never
            // swallowed and turned into a missing card.
            throw e
        } catch (@Suppress("TooGenericExceptionCaught") _: Exception) {
            return null // unreadable file: no card, rather than a wrong one
        }

        // The stem is cut at the first dot, as in kindOf.
        val stem = file.path.substringAfterLast('/').substringBefore('.')
        val types = outline.filter { !it.callable }.sortedBy { it.startLine }
        // Main symbol: the type named like the file stem, else the earliest type, else the
        // earliest function.
        val main = types.firstOrNull { it.name == stem }
            ?: types.firstOrNull()
            ?: outline.filter { it.callable }.minByOrNull { it.startLine }

        // Falls back to the header comment also when the main symbol has no doc comment. Returns
        // null when neither exists.
        val markdown =
            main?.let { DocComments.of(text, it.startLine, lang) } ?: DocComments.header(text, lang)
                ?: return null
        return linked(markdown, file.path)
    }

    // A doc's [`Foo`](ref:...) becomes an open: link to where the workspace
    // resolves that name; a name it does not resolve stays as plain code.
    private suspend fun linked(markdown: String, path: String): String {
        // Distinct, so each name is resolved once however often the doc links it.
        val names = REF.findAll(markdown).map { it.groupValues[1] }.distinct().toList()
        if (names.isEmpty()) return markdown

        val resolved = workspace.resolveNames(names, listOf(path))
        return REF.replace(markdown) { m ->
            val target = resolved[m.groupValues[1]]
            // An unresolved name keeps its backticks but loses the ref: link.
            if (target != null) "[`${m.groupValues[1]}`](open:${target.file}:${target.startLine})" else "`${m.groupValues[1]}`"
        }
    }

    // What: the file's language, kind, layer and size, plus the prose the
    // model wrote about it when any was stored.
    suspend fun what(path: String): List<Block> {
        val file = map.files[path] ?: return notOnMap("What")
        val outline = outline(file)
        val layerId = map.layerOf(file)
        val layer = map.layers().firstOrNull { it.id == layerId }
        // The language's label, or the raw id when Language does not know it.
        val language = file.language?.let { Language.forId(it)?.label ?: it }
        val kind = kindOf(file, outline)

        val facts = buildList {
            language?.let { add(Fact("Language", it, "language")) }
            add(Fact("Kind", kind, "kind"))
            add(Fact("Layer", layer?.name ?: layerId, "layer", tones.of(layerId)))
            // Zero lines is left out rather than shown as 0.
            if (file.lines > 0) add(Fact("Lines", compact(file.lines), "lines"))
        }

        val insight = insights[path]
        val body = insight?.let {
            // Summary and note are joined by a blank line, and either may be absent.
            val text = listOfNotNull(it.summary, it.note).joinToString("\n\n")
            // Stale only when the map knows the file's hash and it differs from the one stored
            // with the insight. A file with no hash is never stale.
            TextBlock(text, "model", it.model, stale = file.hash != null && it.hash != file.hash)
        }

        val detail = listOfNotNull(language, kind, layer?.name?.let { "$it layer" }).joinToString(" · ")
        return listOfNotNull(HeadingBlock("What", detail = detail), FactsBlock(facts), body)
    }

    // Where it sits: a graph of the files that call into this one and the
    // files it calls.
    private fun where(path: String): List<Block> {
        val file = map.files[path] ?: return notOnMap("Where it sits")

        // Heaviest links first, so the SIDE files shown are the busiest ones and the lightest are
        // folded into "+N files".
        val callers = map.incoming[path].orEmpty().sortedByDescending { it.calls + it.references }
        val callees = map.outgoing[path].orEmpty().sortedByDescending { it.calls + it.references }
        // A set, so a file that both calls in and is called counts once in the heading.
        val files = (callers.map { it.from } + callees.map { it.to }).toSet()

        val detail = plural(callers.size, "caller") + " · " + plural(callees.size, "callee")
        val heading = HeadingBlock("Where it sits", files.size, detail)
        // With no links either way, a callout replaces an empty graph.
        if (files.isEmpty()) {
            return listOf(
                heading,
                CalloutBlock(
                    "No other file calls into this one, and it calls none.",
                    detail = "The map links files by the calls the index resolved between them."
                )
            )
        }

        // Node ids carry a "file:" prefix, while folded nodes use "more:", so the two can never
        // share an id.
        val self = "file:$path"
        val nodes = linkedMapOf(
            self to GraphBlockNode(
                id = self,
                label = name(path),
                detail = "${compact(file.lines)} lines",
                tone = tones.of(map.layerOf(file)),
                path = path,
                lines = file.lines,
                side = "self"
            )
        )
        val edges = mutableListOf<GraphBlockEdge>()
        side(callers, true, nodes, edges, self)
        side(callees, false, nodes, edges, self)

        return listOf(heading, GraphBlock(nodes.values.toList(), edges, orientation = "RIGHT", expand = listOf(self)))
    }

    // One side of the Where graph: up to SIDE files as nodes, the rest folded
    // into a single "+N files" node.
    private fun side(
        links: List<MapLink>,
        caller: Boolean,
        nodes: MutableMap<String, GraphBlockNode>,
        edges: MutableList<GraphBlockEdge>,
        self: String,
    ) {
        for (l in links.take(SIDE)) {
            val other = if (caller) l.from else l.to
            val otherId = "file:$other"
            val otherFile = map.files[other]
            val example = l.examples.firstOrNull() ?: l.referenceExamples.firstOrNull()
            // A caller opens at the line of the call; a callee at the called line, when known.
            val caretLine = if (caller) example?.line else example?.calleeLine?.takeIf { it > 0 }
            // A file that is both caller and callee keeps the node made on the caller pass, since
            // callers run first, but it still gets an edge from each side.
            nodes.getOrPut(otherId) {
                GraphBlockNode(
                    id = otherId,
                    label = name(other),
                    detail = other.substringBeforeLast('/', "").substringAfterLast('/').ifEmpty { null },
                    tone = otherFile?.let { tones.of(map.layerOf(it)) } ?: "neutral",
                    path = other, caretLine = caretLine, lines = otherFile?.lines ?: 0, side = if (caller) "caller" else "callee")
            }
            // A "calls" link is weighted by its calls, any other kind by its references. The
            // folded node below sums both.
            val w = if (l.kind == "calls") l.calls else l.references
            edges += if (caller) GraphBlockEdge(from = otherId, to = self, weight = w, kind = l.kind)
            else GraphBlockEdge(from = self, to = otherId, weight = w, kind = l.kind)
        }
        val rest = links.drop(SIDE)
        if (rest.isEmpty()) return
        val restId = if (caller) "more:callers" else "more:callees"
        // For example, two folded links with calls plus references of 3 and 4 give a weight of 7.
        val weight = rest.sumOf { it.calls + it.references }
        nodes[restId] = GraphBlockNode(
            id = restId, label = "+${rest.size} files",
            detail = plural(weight, "call"), side = "more"
        )
        edges += if (caller) GraphBlockEdge(from = restId, to = self, weight = weight)
        else GraphBlockEdge(from = self, to = restId, weight = weight)
    }

    // Inside: the declarations the index extracted from this one file, types
    // and functions.
    private suspend fun inside(path: String): List<Block> {
        val file = map.files[path] ?: return notOnMap("Inside")
        // Start line ascending, then end line descending, so an enclosing type comes before a
        // member that starts on the same line.
        val outline = outline(file).sortedWith(compareBy<SymbolResponse> { it.startLine }.thenByDescending { it.endLine })
        val entryIds = map.entries.map { it.symbolId }.toSet()

        val types = outline.filterNot { it.callable }

        // Calls per function: its outgoing edges of type "call".
        val calls = outline.filter { it.callable }
            .associate { s -> s.id to workspace.edges(s.id, false).count { it.type == "call" } }
        // At least 1, so the metricWidth division never divides by zero. For example, calls of 3
        // and 6 give widths 0.5 and 1.0.
        val maxCalls = calls.values.maxOrNull()?.coerceAtLeast(1) ?: 1

        val all = outline.map { s ->
            // Nesting depth from the ranges: the other types whose lines enclose
            // this symbol; one with the very same range does not count.
            val depth = types.count { t ->
                t.id != s.id && t.startLine <= s.startLine && s.endLine <= t.endLine &&
                    (t.startLine != s.startLine || t.endLine != s.endLine)
            }
            // Depth is capped at 3, however deeply types nest.
            ListRow(
                label = s.name,
                file = s.file,
                startLine = s.startLine,
                endLine = s.endLine,
                symbolId = s.id,
                icon = iconOf(s),
                metric = calls[s.id]?.takeIf { it > 0 },
                metricWidth = calls[s.id]?.takeIf { it > 0 }?.let { it.toDouble() / maxCalls },
                tag = "entry".takeIf { s.id in entryIds },
                depth = depth.coerceAtMost(3),
                blastRadiusId = s.id
            )
        }
        // At most MAX_ROWS rows are shown. The heading still counts all of them, and the rest are
        // reported as hidden.
        val shown = all.take(MAX_ROWS)
        // Every non-callable counts as a type, and the function count is everything else.
        val enclosing = outline.count { !it.callable }
        val entries = outline.count { it.id in entryIds }
        val detail = listOfNotNull(
            enclosing.takeIf { it > 0 }?.let { plural(it, "type") },
            plural(outline.size - enclosing, "function"),
            entries.takeIf { it > 0 }?.let { plural(it, "entry point") }
        ).joinToString(" · ")
        return listOf(
            HeadingBlock("Inside", all.size, detail),
            if (all.isEmpty()) {
                CalloutBlock("Nothing declared here that the index reads as a type or a function.")
            } else {
                ListBlock(
                    rows = shown,
                    hidden = all.size - shown.size,
                    footer = "Go to symbol (⌘⇧O) lists every one.".takeIf { all.size > shown.size }
                )
            }
        )
    }

    // The declarations the index extracted from this one file; none for a
    // file without a language.
    private suspend fun outline(file: MapFile): List<SymbolResponse> =
        if (file.language != null) workspace.outline(file.path) else emptyList()

    // What the file is: "test" for a test file, else the kind of its main
    // type, else by whether it declares functions.
    private fun kindOf(file: MapFile, outline: List<SymbolResponse>): String {
        val name = file.path.substringAfterLast('/').substringBefore('.')
        val primary = outline.filterNot { it.callable }.let { types ->
            types.firstOrNull { it.name == name } ?: types.firstOrNull()
        }
        // The test category wins over the kind of the main type.
        return when {
            file.category == "test" -> "test"
            primary != null -> primary.kind
            outline.any { it.callable } -> "file of functions"
            else -> "${file.category} file"
        }
    }

    private fun iconOf(s: SymbolResponse): String =
        if (s.callable) "function" else s.kind

    private fun notOnMap(title: String) = listOf(
        HeadingBlock(title),
        CalloutBlock(
            "Not on the map yet.",
            detail = "The index has not read this file: it is not code the app parses, or the " +
                "scan has not reached it."
        )
    )

    private fun name(path: String): String = path.substringAfterLast('/')

    companion object {
        const val SUMMARY = "summary"
        const val WHAT = "what"
        const val WHERE = "where"
        const val INSIDE = "inside"
        const val BUILT = "built"
        const val REFERENCES = "references"
        // The sections a file has besides its summary card.
        val SECTIONS = listOf(WHAT, WHERE, INSIDE, BUILT, REFERENCES)
        // Inside lists at most this many rows.
        private const val MAX_ROWS = 200
        // Caller/callee side nodes rendered before the rest are folded away.
        private const val SIDE = 8

        // How the summary was worked out.
        private const val HOW = "Worked out from the index and the code map: the calls " +
            "the index resolved between files, the file's declarations, and path rules " +
            "for its layer. No model took part."

        // Group 1 is the name between the backticks. A name containing a backtick does not match.
        private val REF = Regex("\\[`([^`]+)`]\\(ref:[^)]*\\)")

        // "an" before a word that starts with a vowel letter, "a" otherwise.
        internal fun article(word: String): String =
            if (word.firstOrNull()?.lowercaseChar() in setOf('a', 'e', 'i', 'o', 'u')) "an" else "a"
    }
}
