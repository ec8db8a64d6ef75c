package com.altatix.codemap.inspect.built

import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.inspect.FileInspector
import com.altatix.codemap.inspect.references.LearnLink
import com.altatix.sourceparser.ParseLimit
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The Built section: the [Topics] a file or folder shows, found in its code by [BuiltRules] (what
 * it imports, the identifiers it uses, the names and kinds it declares) and in the findings the
 * model stored with its summary ([summaryOf]), which carry the source `model`.
 */
class BuiltInspector(
    private val map: CodeMap,
    internal val workspace: WorkspaceManager,
    private val summaryOf: (String) -> StoredSummary? = { null },
) {
    /** One file as read: its findings, imports and identifiers. */
    class Read(val findings: List<Finding>, val imports: List<String>, val identifiers: Set<String>)

    /** A code file read and matched against the rules; null when it has no language or cannot be read. */
    suspend fun read(f: MapFile): Read? {
        /**
         * Files without a language are never matched; rollUp filters the same way.
         */
        if (f.language == null) return null
        val text = try {
            workspace.file(f.path).toString(Charsets.UTF_8)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        /**
         * Parsing runs on ParseLimit's dispatcher and yields the imports and the identifiers by
         * line number.
         */
        val (imports, lines) = withContext(ParseLimit.dispatcher, BuiltInspectorReadClosure2(f, text))
        val source = text.lines()
        val declared = workspace.outline(f.path)
        /**
         * A rule that lists no languages applies to every language.
         */
        val found = BuiltRules.ALL.filter { f.language in it.languages || it.languages.isEmpty() }.mapNotNull { rule ->
            val topic = Topics.of(rule.topic) ?: return@mapNotNull null
            fun at(here: String, start: Int, end: Int, name: String) =
                Finding(topic, topic.title, here, topic.why, listOf(SummaryEvidence(f.path, start, end, name)), CODE)
            // Per rule, an import wins over an identifier, which wins over a declaration. The line
            // is the first source line containing the import text; when none does, indexOfFirst
            // gives -1 and the line becomes 0.
            imports.firstOrNull { i -> rule.imports.any { i.startsWith(it) } }?.let { i ->
                val line = source.indexOfFirst { i in it } + 1
                return@mapNotNull at("imports `$i`", line, line, i)
            }
            // Lines are tried in ascending order, so the earliest identifier the rule names is
            // cited.
            lines.entries.sortedBy { it.key }.firstNotNullOfOrNull { (line, ids) -> ids.firstOrNull { it in rule.identifiers }?.let { line to it } }
                ?.let { (line, id) -> return@mapNotNull at("uses `$id`", line, line, id) }
            declaration(declared, rule)?.let { (s, here) -> at(here, s.startLine, s.endLine, s.name) }
        }
        /**
         * Code findings come before stored ones, so when both show one topic, the code finding is
         * kept.
         */
        val findings = (found + stored(f.path)).distinctBy { it.topic.id }
            .sortedWith(BuiltInspectorReadInlinedThenByClosure(BuiltInspectorReadInlinedCompareByClosure()))
        /**
         * Identifiers of every line are merged into one set.
         */
        return Read(findings, imports, lines.values.flatten().toSet())
    }

    /** The Built section of a file. */
    suspend fun file(path: String): List<Block> {
        // A path not on the map gets a note instead of an empty section.
        val f = map.files[path] ?: return listOf(HeadingBlock(TITLE), CalloutBlock("Not on the map yet."))
        val findings = read(f)?.findings.orEmpty()
        // A file finding counts as one file, so its row gets no "in N files" suffix.
        return section(findings.map { it to 1 }, "Read from this file's imports, identifiers and declarations.")
    }

    /** The Built section of a folder: its files' topics, the ones in most files first. */
    suspend fun folder(folder: String): List<Block> {
        // Each file adds at most one finding per topic, so a group's size is the number of files
        // the topic shows in; the first finding's wording is kept.
        val ranked = rollUp(folder).groupBy { it.topic.id }.values
            .map { same -> same.first() to same.size }
        val sorted = ranked.sortedWith(BuiltInspectorFolderInlinedThenByClosure(BuiltInspectorFolderInlinedCompareByDescendingClosure()))
        return section(sorted, "Read from the imports and declarations of the code files here.")
    }

    /** The topics of a file or a folder, each with the places it shows. */
    suspend fun topics(at: String, folder: Boolean): List<ScopeTopic> {
        val findings = if (folder) rollUp(at) else map.files[at]?.let { read(it)?.findings }.orEmpty()
        // A topic counts as model-sourced if any of its findings came from a stored summary;
        // evidence from all places is merged without duplicates.
        return findings.groupBy { it.topic.id }.values.map { same ->
            ScopeTopic(same.first().topic, if (same.any { it.source == MODEL }) MODEL else CODE, same.flatMap { it.evidence }.distinct())
        }
    }

    /** Every finding of the code files under [folder]: by imports and declared names, and from stored summaries. */
    private suspend fun rollUp(folder: String): List<Finding> {
        // An empty folder means the root. The trailing slash keeps "src" from matching
        // "srcx/a.kt".
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        val read = map.files.values.filter { it.path.startsWith(prefix) && it.language != null }
            .sortedWith(BuiltInspectorRollUpInlinedSortedByClosure())
        // zip below pairs files and imports by position, so a shorter imports list drops the
        // trailing files.
        val imported = coroutineScope(BuiltInspectorRollUpImportedClosure(read, this))
        val functions = map.functions.values.groupBy { it.file }
        return read.zip(imported).flatMap { (f, imports) ->
            val names = functions[f.path].orEmpty()
            val found = BuiltRules.ALL.filter { f.language in it.languages || it.languages.isEmpty() }.mapNotNull { rule ->
                val topic = Topics.of(rule.topic) ?: return@mapNotNull null
                // Unlike read, this looks at no identifiers or declaration kinds, and the evidence
                // is the whole file. Function labels are compared without their parameters:
                // "run(a, b)" matches "run".
                val here = imports.firstOrNull { i -> rule.imports.any { i.startsWith(it) } }?.let { "imports `$it`" }
                    ?: names.firstOrNull { n -> rule.declared.any { n.owner.endsWith(it) } }?.let { "declares `${it.owner}`" }
                    ?: names.firstOrNull { it.label.substringBefore('(') in rule.declaredNames }?.let { "declares `${it.label.substringBefore('(')}`" }
                    ?: return@mapNotNull null
                Finding(topic, topic.title, here, topic.why, listOf(ScopeTopic.wholeFile(f.path)), CODE)
            }
            (found + stored(f.path)).distinctBy { it.topic.id }
        }
    }

    /** The findings the model stored with a file's summary, for topics of the catalogue. */
    private fun stored(path: String): List<Finding> = summaryOf(path)?.findings.orEmpty().mapNotNull { s ->
        val topic = Topics.of(s.topic) ?: return@mapNotNull null
        // Topic ids not in the catalogue are dropped; an empty title or why falls back to the
        // topic's own.
        Finding(topic, s.title.ifEmpty { topic.title }, s.here, s.why.ifEmpty { topic.why }, s.evidence, MODEL)
    }

    /** The first declaration a rule names: a type by its name's ending, a function by name, or by its kind. */
    private fun declaration(declared: List<SymbolResponse>, rule: BuiltRule): Pair<SymbolResponse, String>? =
        declared.firstOrNull { s -> !s.callable && rule.declared.any { s.name.endsWith(it) } }?.let { it to "declares `${it.name}`" }
            ?: declared.firstOrNull { it.callable && it.name in rule.declaredNames }?.let { it to "declares `${it.name}`" }
            ?: declared.firstOrNull { it.kind in rule.kinds }?.let { it to "`${it.name}` is ${FileInspector.article(it.kind)} ${it.kind}" }

    /** The section's heading and one row per finding, with the number of files it shows in. */
    private fun section(findings: List<Pair<Finding, Int>>, how: String): List<Block> {
        // An empty section still shows the heading, with count 0 and how it was read.
        if (findings.isEmpty()) return listOf(HeadingBlock(TITLE, 0), CalloutBlock("No topic of the catalogue shows here.", detail = how))
        val rows = findings.map { (f, files) ->
            val at = f.evidence.firstOrNull()
            // A line of 0 or less, as for an import found on no source line, is shown as no line.
            ListRow(
                label = f.title,
                detail = if (files > 1) "${f.here} · in $files files" else f.here,
                file = at?.file,
                line = at?.startLine?.takeIf { it > 0 },
                kind = "topic",
                id = f.topic.id,
                tag = f.source,
                meta = f.topic.domain,
                sequence = f.why,
            )
        }
        // Domains appear in the first-seen order of the given findings.
        val domains = findings.map { it.first.topic.domain }.distinct()
        return listOf(HeadingBlock(TITLE, findings.size, domains.joinToString(" · ")), ListBlock(rows = rows))
    }

    companion object {
        private const val TITLE = "Built"
        private const val CODE = "code"
        private const val MODEL = "model"

        /** The order domains are shown in. */
        val DOMAINS: List<String> = listOf("pattern", "algorithm", "ai", "data", "systems", "web", "security", "infra", "ui", "testing")

        /** A finding's learn links as rows. */
        fun linkRows(finding: Finding, links: List<LearnLink>): List<ListRow> = links.map {
            // href carries the URL behind a "link:" prefix, while url keeps it bare.
            ListRow(it.title, it.site, kind = "link", href = "link:${it.url}", url = it.url, sequence = "for: ${finding.title}")
        }
    }
}
