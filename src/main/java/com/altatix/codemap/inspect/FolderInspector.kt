/*
 * Builds the inspection panel for one folder as lists of display blocks, drawing on the code map's
 * files, layers and file links, the workspace file tree, and the index's usage report. `section`
 * sends a section name to its builder, and `summary` assembles the headline, facts and optional
 * stored summary. An empty folder string stands for the workspace root, and `prefix` adds a
 * trailing slash so that "a/b" never matches "a/bc/x". Nothing is cached: each call reads the tree
 * and the map again, and only the layer tones are built once and shared by every section.
 */
package com.altatix.codemap.inspect

import com.altatix.client.response.InspectSummary
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.Fact
import com.altatix.client.response.block.FactsBlock
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.GraphBlockGroup
import com.altatix.client.response.block.GraphBlockNode
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow
import com.altatix.client.response.block.TextBlock
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.inspect.built.BuiltInspector
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.codemap.inspect.references.ReferencesInspector
import com.altatix.sourceparser.Language
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager

/**
 * Builds inspection sections for a folder from the code map and the workspace.
 */
class FolderInspector(
    private val map: CodeMap,
    private val workspace: WorkspaceManager,
    private val aiAvailable: Boolean = false,
    /** Returns the stored summary for a folder, or null when there is none. */
    private val summaryOf: (String) -> StoredSummary? = { null },
    /** Returns the stored summary for one file, or null when there is none. */
    private val fileSummaryOf: (String) -> StoredSummary? = { null },
    private val descriptions: KeptDescriptions? = null,
) {

    // Built once from the map's layers at construction, so every section and the group tone give a
    // layer the same colour.
    private val tones = LayerTones(map.layers())

    // Only the five names in SECTIONS are handled here; "summary" is served by `summary`. Any
    // other name throws a 400 that lists all six names.
    suspend fun section(folder: String, section: String): List<Block> = when (section) {
        WHAT -> what(folder)
        PARTS -> parts(folder)
        SURFACE -> surface(folder)
        // The built and references sections each get a fresh inspector per call, so they keep no
        // state from earlier calls.
        BUILT -> BuiltInspector(map, workspace, fileSummaryOf).folder(folder)
        REFERENCES -> ReferencesInspector(map, workspace, descriptions).folder(folder)
        else -> throw WorkspaceException(400, "A folder has the sections ${(listOf(SUMMARY) + SECTIONS).joinToString()}")
    }

    /** Headline, facts and statistics for a folder. */
    suspend fun summary(folder: String): InspectSummary {
        // `under` comes from the workspace tree, so files the map never read still count here,
        // while `inside` below holds only map files.
        val prefix = prefix(folder)
        val tree = workspace.tree().files
        val under = tree.filter { it.startsWith(prefix) }
        // For the root, the name comes from the module label; otherwise it is the last segment, so
        // "src/app" gives "app".
        val name = if (folder.isEmpty()) map.moduleLabel("") else folder.substringAfterLast('/')
        if (under.isEmpty()) {
            return InspectSummary(headline = "$name/ has no files.", how = HOW, headerFacts = emptyList(), statFacts = emptyList())
        }
        val inside = inside(folder)
        val code = inside.filter { it.category == "code" }
        val project = FolderProjects.of(folder, tree)
        // Lines are summed per language id and the largest total wins, so 900 Kotlin lines against
        // 300 Java lines picks Kotlin. An id without a known label is shown as is.
        val language = code.mapNotNull { f -> f.language?.let { it to f.lines } }
            .groupBy({ it.first }, { it.second }).entries
            .maxByOrNull { it.value.sum() }?.key
            ?.let { Language.forId(it)?.label ?: it }
        // The dominant layer id is turned into its display name, falling back to the raw id when
        // no layer has that id.
        val layer = dominantLayer(code)?.let { id -> map.layers().firstOrNull { it.id == id }?.name ?: id }
        // Counts distinct first segments below the folder. For "core/", the files "core/a.kt" and
        // "core/x/b.kt" give "a.kt" and "x", so 2 parts.
        val parts = inside.map { it.path.substring(prefix.length).substringBefore('/') }.toSet().size
        // Counts outside neighbours rather than links. Each caller's path is folded by
        // `outsideKey`, so several files in one neighbour folder count once.
        val callers = map.fileLinks.asSequence()
            .filter { !it.from.startsWith(prefix) && it.to.startsWith(prefix) }
            .map { outsideKey(folder, it.from) }.toSet().size

        // Headline: one sentence from what was counted.
        val kind = project?.let { "${FileInspector.article(it.label)} ${it.label} project" } ?: "a folder"
        // Joins the kind with the file count, then adds the language and layer clauses, each led
        // by a comma, only when they are known.
        val what = listOf(
            kind,
            "of ${plural(under.size, "file")}",
        ).joinToString(" ") + listOfNotNull(
            language?.let { "mostly $it" },
            layer?.let { "in the $it layer" },
        ).joinToString("") { ", $it" }
        // The root has nothing outside it, so it never gets a callers clause. With zero callers
        // the sentence simply ends.
        val headline = "$name/: $what" +
            if (folder.isEmpty() || callers == 0) "." else ", called from ${plural(callers, "place")} outside."

        val tests = inside.count { it.category == "test" }
        // Only a readme sitting directly in the folder counts, and the first one in tree order
        // wins. A read failure is caught and gives null, so the summary still returns without the
        // about text.
        val docs = tree.firstOrNull { path ->
            path.startsWith(prefix) && !path.substring(prefix.length).contains('/') &&
                README.matches(path.substring(prefix.length))
        }?.let { path ->
            runCatching { workspace.file(path).toString(Charsets.UTF_8) }.getOrNull()?.let { firstParagraph(it) }
        }
        // The folder fingerprint is passed along with the stored summary. Generation is offered
        // only when AI is available and the folder has at least one code file.
        val ai = AiSummary(
            stored = summaryOf(folder),
            hash = fingerprint(map, folder),
            aiAvailable = aiAvailable && code.isNotEmpty(),
        )
        // Line totals count code files only, while the files fact counts every file in the tree
        // under the folder.
        val lines = code.sumOf { it.lines }
        // The Tests fact turns orange only when the folder has code but no test files.
        return InspectSummary(
            headline = headline,
            how = HOW,
            headerFacts = listOf(
                Fact("files", compact(under.size)),
                Fact("lines", compact(lines)),
            ),
            statFacts = listOf(
                Fact("Parts", compact(parts), unit = "folder"),
                Fact("Code files", compact(code.size), unit = "files"),
                Fact("Callers", compact(callers), unit = "in"),
                Fact("Tests", compact(tests), unit = "tests", tone = if (tests == 0 && code.isNotEmpty()) "orange" else null),
            ),
            about = docs,
            aboutKind = if (docs != null) "readme" else null,
            sections = ai.blocks,
            aiState = ai.state,
            aiTool = ai.model,
        )
    }

    /** 1. The folder in plain words: project, size, language and layer. */
    private suspend fun what(folder: String): List<Block> {
        // Uses the same tree-then-map split as `summary`: the tree decides whether the folder is
        // empty, and the map supplies categories, lines and layers.
        val prefix = prefix(folder)
        val tree = workspace.tree().files
        val files = tree.filter { it.startsWith(prefix) }
        if (files.isEmpty()) {
            return listOf(HeadingBlock("What"), CalloutBlock("No files in this folder."))
        }
        val inside = inside(folder)
        val code = inside.filter { it.category == "code" }
        val project = FolderProjects.of(folder, tree)
        // Keeps the two languages with the most lines, largest first, and shows them as labels
        // joined by " · ".
        val languages = code.mapNotNull { f -> f.language?.let { it to f.lines } }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.sum() }.entries
            .sortedByDescending { it.value }
            .take(2).map { Language.forId(it.key)?.label ?: it.key }
        // When the folder has no code files, the layer is taken from all of its map files, so a
        // docs-only folder can still show a layer.
        val layer = dominantLayer(code.ifEmpty { inside })
        val layerName = layer?.let { id -> map.layers().firstOrNull { it.id == id } }
        val tests = inside.count { it.category == "test" }

        val facts = buildList {
            if (project != null) {
                add(Fact("Project", project.label, unit = "project"))
                add(Fact("Build", project.buildFile.substringAfterLast('/'), unit = "build"))
            }
            add(Fact("Files", compact(files.size), unit = "files"))
            if (code.isNotEmpty()) add(Fact("Code", compact(code.sumOf { it.lines }) + " lines", unit = "lines"))
            if (languages.isNotEmpty()) add(Fact("Language", languages.joinToString(" · "), unit = "language"))
            // The tone is looked up by the layer id even when the name falls back to that id.
            if (layer != null) add(Fact("Layer", layerName?.name ?: layer, unit = "layer", tone = tones.of(layer)))
            if (tests > 0) add(Fact("Tests", compact(tests), unit = "tests"))
        }
        // Matches the rule in `summary`: a readme directly in this folder, not in a subfolder.
        val readme = files.firstOrNull { path ->
            val rest = path.substring(prefix.length)
            !rest.contains('/') && README.matches(rest)
        }
        // The heading detail joins project, top language and layer name. It is dropped when all
        // three are missing.
        val meta = listOfNotNull(project?.label, languages.firstOrNull(), layerName?.name?.let { "$it layer" })
            .joinToString(" · ")
        return listOfNotNull(
            HeadingBlock("What", detail = meta.ifEmpty { null }),
            FactsBlock(facts),
            readme?.let { path ->
                runCatching { workspace.file(path).toString(Charsets.UTF_8) }.getOrNull()
                    ?.let { firstParagraph(it) }
                    ?.let { TextBlock(it, style = "doc", source = path) }
            },
        )
    }

    /** 2. What this folder is made of: its parts and how they connect inside. */
    private fun parts(folder: String): List<Block> {
        val prefix = prefix(folder)
        val inside = inside(folder)
        // Decided by map files, not the tree, so a folder holding only files the index never read
        // shows this callout.
        if (inside.isEmpty()) {
            return listOf(
                HeadingBlock("Parts", 0),
                CalloutBlock("Nothing here is on the map.", detail = "The map holds code, tests, docs and build files the index read."),
            )
        }

        // Group the folder by its first path segment below the folder.
        val groups = inside.groupBy { partsChild(prefix, it.path) }
            .entries.sortedWith(compareByDescending<Map.Entry<String, List<MapFile>>> { it.value.size }.thenBy { it.key })
        // Only the first MAX_PARTS groups become nodes. Groups are ordered by file count, then by
        // name, so ties always come out in the same order.
        val shown = groups.take(MAX_PARTS).map { it.key }.toSet()
        val self = "self"
        val nodes = LinkedHashMap<String, GraphBlockNode>()
        for ((child, files) in groups.take(MAX_PARTS)) {
            // A group built from a single direct file has exactly the path prefix+child. Any other
            // path means the child is a subfolder.
            val isDir = files.any { it.path != prefix + child }
            val lines = files.sumOf { it.lines }
            val detail = when {
                !isDir -> compact(lines) + " lines"
                else -> "${plural(files.size, "file")} · ${compact(lines)} lines"
            }
            // Code files decide the part's layer; a part with no code falls back to all of its
            // files.
            val layer = dominantLayer(files.filter { it.category == "code" }.ifEmpty { files })
            nodes["part:$child"] = GraphBlockNode(
                id = "part:$child",
                label = if (isDir) "$child/" else child,
                detail = detail,
                tone = layer?.let { tones.of(it) } ?: "neutral",
                path = prefix + child,
                folder = isDir,
                weight = lines.coerceAtLeast(files.size),
                role = "part",
                group = self,
            )
        }
        // Groups past the cap fold into one "more" node that carries their total file and line
        // counts.
        val hidden = groups.drop(MAX_PARTS)
        if (hidden.isNotEmpty()) {
            nodes["more:parts"] = GraphBlockNode(
                id = "more:parts",
                label = "+${hidden.size} more",
                detail = plural(hidden.sumOf { it.value.size }, "file"),
                weight = hidden.sumOf { it.value.sumOf { f -> f.lines } },
                role = "more",
                group = self,
            )
        }

        // Sort the file links into ones between parts and ones crossing the folder's edge.
        val inner = LinkedHashMap<Pair<String, String>, Weight>()
        val outer = LinkedHashMap<Pair<String, String>, Weight>()
        val outside = LinkedHashMap<String, Int>()
        fun part(path: String): String = partId(prefix, shown, path)
        // Each link is sorted by which of its ends fall under the prefix. Links with both ends
        // outside are ignored.
        for (link in map.fileLinks) {
            val fromInside = link.from.startsWith(prefix)
            val toInside = link.to.startsWith(prefix)
            when {
                fromInside && toInside -> {
                    val a = part(link.from)
                    val b = part(link.to)
                    // Links within one part are dropped. Parts past the cap all map to
                    // "more:parts", so links between two hidden parts are dropped too.
                    if (a != b) inner.merge(a to b, Weight(link.calls, link.references)) { p, q ->
                        p.copy(calls = p.calls + q.calls, references = p.references + q.references)
                    }
                }
                // Outgoing links are keyed by the part and the outside neighbour. `outside` sums
                // calls and references per neighbour, and that total is used to rank neighbours.
                fromInside -> {
                    val key = outsideKey(folder, link.to)
                    val a = part(link.from)
                    outer.merge(a to key, Weight(link.calls, link.references)) { p, q ->
                        p.copy(calls = p.calls + q.calls, references = p.references + q.references)
                    }
                    outside.merge(key, link.calls + link.references) { p, q -> p + q }
                }
                // Incoming links mirror the outgoing case with the ends swapped, so edge direction
                // follows the call.
                toInside -> {
                    val key = outsideKey(folder, link.from)
                    val b = part(link.to)
                    outer.merge(key to b, Weight(link.calls, link.references)) { p, q ->
                        p.copy(calls = p.calls + q.calls, references = p.references + q.references)
                    }
                    outside.merge(key, link.calls + link.references) { p, q -> p + q }
                }
            }
        }
        // The MAX_OUTSIDE heaviest neighbours get their own nodes. The rest are folded into
        // "outside:more" below.
        val keptOutside = outside.entries.sortedByDescending { it.value }
            .take(MAX_OUTSIDE).map { it.key }.toSet()
        for (key in keptOutside) {
            // `outsideKey` can return a whole file path when that file sits directly in a shared
            // ancestor folder, so the key is checked against the map's files.
            val isFile = map.files.containsKey(key)
            nodes["outside:$key"] = GraphBlockNode(
                id = "outside:$key",
                label = key.substringAfterLast('/').ifEmpty { map.moduleLabel("") } + if (isFile) "" else "/",
                detail = null,
                tone = "neutral",
                path = key,
                folder = !isFile,
                role = "outside",
            )
        }
        // Added only when some neighbours were left out. The label counts the neighbours left out,
        // not the links.
        if (outside.size > keptOutside.size) {
            nodes["outside:more"] = GraphBlockNode(
                id = "outside:more",
                label = "+${outside.size - keptOutside.size} more",
                detail = "outside",
                role = "more",
            )
        }
        val edges = inner.map { (pair, w) -> w.edge(pair) }.toMutableList()
        // Outside ends beyond the kept neighbours fold into one node.
        val hang = LinkedHashMap<Pair<String, String>, Weight>()
        for ((pair, w) in outer) {
            val a = pair.first
            // Each outer pair has its part end on one side and the neighbour key on the other. The
            // test picks the neighbour key whichever way the link points.
            val key = if (a.startsWith("part:") || a == "more:parts") pair.second else a
            val out = outsideId(keptOutside, key)
            // The pair is rebuilt with the neighbour replaced by its node id, keeping the
            // direction. Merging then joins several dropped neighbours into one edge to
            // "outside:more".
            val shaped = if (a.startsWith("part:") || a == "more:parts") a to out else out to pair.second
            hang.merge(shaped, w) { p, q ->
                p.copy(calls = p.calls + q.calls, references = p.references + q.references)
            }
        }
        hang.forEach { (pair, w) -> edges += w.edge(pair) }

        // The heading counts all groups, hidden ones included. Inside links are counted as
        // directed part pairs, so a→b and b→a count twice.
        return listOf(
            HeadingBlock(
                "Parts", count = groups.size,
                detail = "${plural(groups.size, "part")} · ${plural(inner.size, "link")} inside " +
                    "· ${plural(outside.size, "neighbour")}",
            ),
            GraphBlock(
                nodes = nodes.values.toList(),
                edges = edges,
                groups = listOf(
                    GraphBlockGroup(
                        self,
                        if (folder.isEmpty()) map.moduleLabel("") else folder.substringAfterLast('/'),
                        layerTone(inside),
                    ),
                ),
                rankDir = "DOWN",
                interactive = true,
            ),
        )
    }

    /**
     * The outside neighbour holding [path]: its path segments shared with [folder],
     * plus the next one.
     */
    private fun outsideKey(folder: String, path: String): String {
        // Example: folder "src/app/core" and path "src/app/ui/View.kt" share 2 segments, giving
        // "src/app/ui". The `b.size - 1` bound stops at the file name, so "src/Main.kt" gives the
        // file itself. For the root, the result is the path's first segment.
        val a = folder.split('/').filter { it.isNotEmpty() }
        val b = path.split('/')
        var common = 0
        while (common < a.size && common < b.size - 1 && a[common] == b[common]) common++
        return b.take(common + 1).joinToString("/")
    }

    /** 3. What outside code calls into this folder, read from the index. */
    private suspend fun surface(folder: String): List<Block> {
        // Gathers the use sites for one target: `uses` counts every site and `files` keeps each
        // calling file once.
        class Target(val id: String, val label: String, var uses: Int = 0, val files: MutableSet<String> = LinkedHashSet())

        // A null report is shown as still indexing, not as an empty surface.
        val report = workspace.fileUsages(folder, detail = true)
            ?: return listOf(
                HeadingBlock("Surface"),
                CalloutBlock("Still indexing.", detail = "What calls into a folder is read from the index once the scan ends."),
            )
        val targets = LinkedHashMap<String, Target>()
        for (file in report.files) {
            for (site in file.sites) {
                targets.getOrPut(site.targetId) { Target(site.targetId, site.target) }
                    .also { t -> t.uses += 1; t.files += file.file }
            }
        }
        val heading = HeadingBlock(
            "Surface", count = targets.size,
            detail = "${plural(targets.size, "entry", "entries")} · " +
                "used from ${plural(report.files.size, "file")}",
        )
        if (targets.isEmpty()) {
            return listOf(heading, CalloutBlock(
                "Nothing outside this folder calls into it.",
                detail = "Calls the index resolved; a type named only in a signature is not a call.",
            ))
        }
        // The bar is uses relative to the busiest target, so 3 uses against a top of 12 gives
        // 0.25. The floor of 1 keeps the division defined.
        val most = targets.values.maxOf { it.uses }.coerceAtLeast(1)
        val rows = targets.values.sortedWith(compareByDescending<Target> { it.uses }.thenBy { it.label })
            .map { t ->
                val node = map.functions[t.id] ?: workspace.node(t.id)
                val type = if (node == null) workspace.classInfo(t.id)?.symbol else null
                ListRow(
                    label = t.label,
                    detail = plural(t.files.size, "file"),
                    file = node?.file ?: type?.file,
                    startLine = node?.startLine ?: type?.startLine,
                    endLine = node?.endLine ?: type?.endLine,
                    target = t.id,
                    kind = type?.kind ?: "function",
                    count = t.uses,
                    bar = t.uses.toDouble() / most,
                    usagesOf = t.id,
                )
            }
        // At most MAX_SURFACE rows are listed. The rest are counted as hidden, and a note points
        // to the full usage search.
        val shown = rows.take(MAX_SURFACE)
        val list = ListBlock(shown, hidden = rows.size - shown.size,
            note = if (rows.size > shown.size) "Find usages in the folder's menu lists every use." else null)
        // When the report says some sites were not returned, the callout gives how many were
        // counted out of the total.
        return listOfNotNull(
            heading, list,
            if (report.moreSites > 0) CalloutBlock(
                "Counted from the first ${compact(report.total - report.moreSites)} of " +
                    "${compact(report.total)} uses.",
                detail = "Find usages in the folder's menu lists them all.",
            ) else null,
        )
    }

    /** Map files in the folder, directly or beneath it. */
    private fun inside(folder: String): List<MapFile> {
        // Holds only files on the map, so counts based on it can be lower than counts from the
        // workspace tree.
        val prefix = prefix(folder)
        return map.files.values.filter { it.path.startsWith(prefix) }
    }

    // The trailing slash makes prefix tests match whole segments, and the root's empty prefix
    // matches every path.
    private fun prefix(folder: String) = if (folder.isEmpty()) "" else "$folder/"

    /** The layer most of [files] fall in, leaving out test and docs layers. */
    private fun dominantLayer(files: List<MapFile>): String? =
        files.groupingBy { map.layerOf(it) }.eachCount()
            .filterKeys { it != "test" && it != "docs" }
            .maxByOrNull { it.value }?.key
            ?: files.firstOrNull()?.let { map.layerOf(it) }

    // Gives the tone of the folder's group box: the dominant layer of its code files, or neutral
    // when there is none.
    private fun layerTone(files: List<MapFile>): String =
        dominantLayer(files.filter { it.category == "code" })?.let(tones::of) ?: "neutral"

    /** The first path segment of [path] below [prefix]. */
    private fun partsChild(prefix: String, path: String): String =
        path.substring(prefix.length).substringBefore('/')

    // Maps a file path to its part's node id, or to the shared "more" node when its part is past
    // the cap.
    private fun partId(prefix: String, shown: Set<String>, path: String): String =
        partId(partsChild(prefix, path), shown)

    private fun partId(child: String, shown: Set<String>): String =
        if (child in shown) "part:$child" else "more:parts"

    // Neighbours outside the kept set share the single "outside:more" node.
    private fun outsideId(keptOutside: Set<String>, key: String): String =
        if (key in keptOutside) "outside:$key" else "outside:more"

    // SUMMARY is left out of SECTIONS because `summary` serves it apart from `section`.
    companion object {
        const val SUMMARY = "summary"
        const val WHAT = "what"
        const val PARTS = "parts"
        const val SURFACE = "surface"
        const val BUILT = "built"
        const val REFERENCES = "references"

        val SECTIONS = listOf(WHAT, PARTS, SURFACE, BUILT, REFERENCES)

        private const val HOW = "Worked out from the index and the code map: the folder's files, " +
            "its build file, the calls the index resolved across its edge, and path rules for " +
            "layers. No model took part."
        /**
         * Caps on part nodes, neighbour nodes and surface rows; anything past a cap is folded into
         * a "more" node or a hidden count.
         */
        private const val MAX_PARTS = 24
        private const val MAX_OUTSIDE = 8
        private const val MAX_SURFACE = 40

        /**
         * Case-insensitive match for a bare "readme" or one ending in .md, .markdown, .rst or
         * .txt, matching the whole name.
         */
        private val README = Regex("(?i)^readme(\\.(md|markdown|rst|txt))?$")

        /**
         * Paths are sorted before hashing, so map order has no effect. Files without a hash are
         * left out, while adding, removing or rehashing any hashed file under the folder changes
         * the result.
         */
        fun fingerprint(map: CodeMap, folder: String): String {
            val prefix = if (folder.isEmpty()) "" else "$folder/"
            val files = map.files.values.filter { it.path.startsWith(prefix) && it.hash != null }
                .sortedBy { it.path }
            return Keys.sha(files.joinToString("\n") { "${it.path}:${it.hash}" })
        }

        /** The first prose paragraph of a markdown file, in the file's own words. */
        fun firstParagraph(text: String): String? {
            // `fenced` is true inside a code fence, and lines there are skipped.
            var fenced = false
            val paragraphs = mutableListOf<List<String>>()
            var current = mutableListOf<String>()
            text.lines().forEach { raw ->
                val line = raw.trim()
                when {
                    // Both opening and closing fences end the current paragraph, so prose on
                    // either side of a code block never merges.
                    line.startsWith("```") || line.startsWith("~~~") -> {
                        fenced = !fenced
                        if (current.isNotEmpty()) paragraphs += current
                        current = mutableListOf()
                    }
                    fenced -> Unit
                    // Blank lines close a paragraph; runs of blank lines add nothing because empty
                    // paragraphs are never stored.
                    line.isEmpty() -> {
                        if (current.isNotEmpty()) {
                            paragraphs += current
                            current = mutableListOf()
                        }
                    }
                    else -> current += line
                }
            }
            // Keeps a last paragraph that has no blank line after it.
            if (current.isNotEmpty()) paragraphs += current
            // Skips paragraphs that open like headings, HTML, tables, rules, images, badges or
            // quotes, and requires at least 6 letters. For "# Title", a blank line, then "A small
            // tool.", the first paragraph is skipped and "A small tool." is returned, with its
            // lines joined by spaces.
            return paragraphs.firstOrNull { p ->
                val first = p.first()
                !first.startsWith("#") && !first.startsWith("<") && !first.startsWith("|") &&
                    !first.startsWith("---") && !first.startsWith("===") && !first.startsWith("![") &&
                    !first.startsWith("[![") && !first.startsWith(">") &&
                    p.joinToString(" ").count { it.isLetter() } >= 6
            }?.joinToString(" ")
        }
    }
}
