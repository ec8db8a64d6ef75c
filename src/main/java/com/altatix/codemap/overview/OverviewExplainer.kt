package com.altatix.codemap.overview

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.client.response.OverviewLink
import com.altatix.client.response.OverviewStep
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.read.Citations
import com.altatix.codemap.overview.read.Dropped
import com.altatix.codemap.overview.read.Grounding
import com.altatix.codemap.overview.read.OverviewReader
import com.altatix.codemap.overview.read.OverviewReaders
import com.altatix.codemap.overview.read.ReplyCheck
import com.altatix.codemap.overview.read.ReplyLines
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import kotlin.coroutines.coroutineContext

/**
 * Describes an [OverviewBuilder.Built] overview in plain language: what the product does and
 * who it is for, the features it ships, the domain words it uses, its ways of working, what
 * each app does, and the rules the team keeps.
 */
class OverviewExplainer(private val models: AiModels, private val read: (String) -> String) {

    /**
     * The prompt for one part, with the short names it cites files by and the files behind them.
     */
    class Asked(
        val reader: OverviewReader,
        val input: String,
        val ids: Map<String, String>,
        /** The files shown, each of which the model may cite. */
        val sources: List<OverviewSources.Source>,
        /** The files the model may ask to see. */
        val offered: Set<String> = emptySet(),
    ) {
        /** What must change before a kept answer is out of date. */
        val fingerprint: String get() = Keys.sha(reader.instructions + "\n" + input)
    }

    /**
     * Stream the read, forwarding the reply's whole lines whenever it has gained a line and
     * [PARTIAL_MILLIS] have passed since the last snapshot.
     */
    private suspend fun ask(reader: OverviewReader, input: String, onLines: (String) -> Unit): JsonNode? {
        // Captured here because the cancelled check runs inside the streaming callback, where
        // coroutineContext cannot be read; it lets a cancelled coroutine stop the stream.
        val context = coroutineContext
        val request = ChatRequest.builder()
            .messages(
                SystemMessage.from(reader.instructions + "\n\n" + UntrustedData.POLICY),
                UserMessage.from(sent(input)),
            )
            .build()
        val written = StringBuilder()
        var lines = 0
        var told = 0L
        val response = models.stream(PURPOSE, request, cancelled = { !context.isActive }) { chunk ->
            written.append(chunk)
            val now = System.currentTimeMillis()
            val whole = ReplyLines.count(written)
            // Both a new whole line and PARTIAL_MILLIS are needed. told starts at 0, so the first
            // whole line is forwarded at once; after that, lines that arrive 150 ms and 300 ms
            // later wait for the next chunk at 400 ms or more.
            if (whole > lines && now - told >= PARTIAL_MILLIS) {
                lines = whole
                told = now
                // A failing listener must not abort the stream, so its error is swallowed and the
                // read goes on.
                runCatching { onLines(ReplyLines.whole(written)) }
            }
        }
        // A reply with no text is read as empty rather than failing here.
        val reply = response.aiMessage().text() ?: ""
        return ReplyLines.read(reply, reader.single)
    }

    /** The instructions part of the input as it is, and the repository part fenced as untrusted. */
    internal suspend fun sent(input: String): String =
        input.substringBefore("\n\n") + "\n\n" + UntrustedData.fence(input.substringAfter("\n\n"), "repository")

    /**
     * Read one part of the overview, asking once more when the reading asks to see more files.
     */
    suspend fun explain(
        part: String,
        name: String,
        built: OverviewBuilder.Built,
        sources: OverviewSources.Found,
        files: Set<String>,
        /** The product's site, read only for the product part. */
        website: String? = null,
        /** Facts the readers are given besides the files. */
        facts: Facts = Facts.NONE,
        onPartial: (Explanation) -> Unit = {},
    ): Explanation? {
        // Only the product reader gets the site.
        val site = website?.takeIf { part == "product" }?.let { address ->
            withContext(Dispatchers.IO, OverviewExplainerExplainSiteClosure2x1(address))?.let { address to it }
        }
        // Site lines are numbered from 1 in the same "n: text" form as file lines, so statements
        // can cite them the same way.
        val extra = listOfNotNull(site?.let { (address, page) -> OverviewSources.Source(address, page.mapIndexed { i, l -> "${i + 1}: $l" }) })
        val asked = asked(part, name, built, sources, facts, extra) ?: return null
        // The heading is lowercased in its first letter only, so "Rules files" reads "no rules
        // files found".
        if (asked.sources.isEmpty() && asked.reader.needsSources) {
            return Explanation(note = "Nothing to read here: no ${asked.reader.heading.replaceFirstChar { it.lowercase() }} found in the folder.")
        }
        if (!asked.reader.worthAsking(facts)) {
            return Explanation(note = asked.reader.nothingToWord)
        }
        // The site's text is kept in memory and passed as the extra pages, so a citation of the
        // address never goes through read.
        val pages = site?.let { (address, page) -> mapOf(address to page.joinToString("\n")) } ?: emptyMap()
        // The site address counts as a known file, so statements citing it are checked rather than
        // ignored.
        val known: Set<String> = files + pages.keys

        val first = ask(asked.reader, asked.input) { text ->
            parse(part, text, built, known, pages, facts, asked.ids)?.let(onPartial)
        } ?: return null
        // A second ask happens only when the reading asked to see more, and for at most four files.
        val more = ModelJson.array(first, NEED).take(4).mapNotNull { need(it, asked, known) }.distinctBy { it.path to it.lines.firstOrNull() }
        if (more.isEmpty()) return parse(part, first, built, known, pages, facts, asked.ids)
        // The files are appended to the question. Their names continue the first set, so what it
        // cited still means what it meant.
        val ids = Citations.ids(asked.sources.map { it.path } + more.map { it.path })
        // The new files' names are the entries after the first set. names[i] belongs to more[i]
        // only while Citations.ids keeps the order of the paths it is given.
        val names = ids.entries.drop(asked.sources.size).map { it.key }
        val again = buildString {
            append(asked.input).append('\n')
            append("You asked to see more. Here it is, each with its own short name. Answer again in full, with everything you now know; do not ask again:").append('\n')
            more.forEachIndexed { i, source ->
                append('\n').append("${names[i]} = ${source.path}:").append('\n')
                source.lines.forEach { append(it).append('\n') }
            }
        }
        // Partials of the second reply are parsed with the widened ids, so they can resolve the
        // new names.
        val second = ask(asked.reader, again) { text ->
            parse(part, text, built, known, pages, facts, ids)?.let(onPartial)
        }
        // If the second ask yields nothing, the first reply is parsed with the first set of names.
        val explanation = if (second != null) {
            parse(part, second, built, known, pages, facts, ids)
        } else {
            parse(part, first, built, known, pages, facts, asked.ids)
        }
        // One file asked for in two sections is listed once.
        return explanation.copy(asked = more.map { it.path }.distinct())
    }

    /** A file the model asked to see, read whole or in the section it named. */
    private fun need(node: JsonNode, asked: Asked, files: Set<String>): OverviewSources.Source? {
        val path = ModelJson.string(node, "file")?.trim() ?: return null
        // Only a file that was offered and is known may be opened.
        if (path !in asked.offered || path !in files) return null
        // An unreadable file is skipped, not raised, so the other requested files can still be
        // sent.
        val text = runCatching { read(path) }.getOrNull() ?: return null
        val section = ModelJson.string(node, "section")?.trim()?.takeIf { it.isNotEmpty() }
        return if (section != null) OverviewSources.section(path, text, section) else OverviewSources.whole(path, text)
    }

    private fun parse(
        part: String,
        lines: String,
        built: OverviewBuilder.Built,
        files: Set<String>,
        extra: Map<String, String>,
        facts: Facts,
        ids: Map<String, String>,
    ): Explanation? {
        // Returns null for an unknown part or a reply that cannot yet be read, so a half-streamed
        // reply yields no partial.
        val reader = OverviewReaders.of(part) ?: return null
        val reply = ReplyLines.read(lines, reader.single) ?: return null
        return parse(part, reply, built, files, extra, facts, ids)
    }

    /**
     * Keep a statement only if its words hold against the file it cites.
     */
    fun parse(
        part: String,
        reply: JsonNode,
        built: OverviewBuilder.Built,
        files: Set<String>,
        extra: Map<String, String> = emptyMap(),
        facts: Facts = Facts.NONE,
        ids: Map<String, String> = emptyMap(),
    ): Explanation {
        val reader = OverviewReaders.of(part) ?: return Explanation()
        // Short names are turned back into paths first; collect only matches paths.
        val reply = Citations.resolve(reply, ids)
        val cited = hashSetOf<String>()
        collect(files, cited, reply)
        // The text of every cited file, taken from the extra pages when there is one.
        val lines = cited.associateWith { extra[it] ?: runCatching { read(it) }.getOrDefault("") }
        val check = ReplyCheck(built, facts, lines, extra.keys)
        val parsed = reader.parse(reply, check)
        // note is null as soon as anything is kept. Otherwise it says whether nothing was written
        // or everything written was dropped.
        return parsed.copy(
            note = if (!parsed.empty) null else if (check.written == 0) "The reader found nothing to say in what it was shown." else "None of the ${check.written} statements the reader wrote held against the lines it cited, so nothing was kept.",
            written = check.written,
            kept = check.kept,
            rejected = check.dropped.toList(),
            unnamed = check.unnamed,
            compound = check.compound,
        )
    }

    /** What one app is for. */
    data class AppWords(
        val id: String = "",
        val role: String = "",
        val what: String = "",
        val evidence: List<SummaryEvidence> = emptyList(),
    )

    /** A word and what it stands for here. */
    data class Term(
        val term: String = "",
        val meaning: SummaryStatement = SummaryStatement(),
    )

    /** A use case: its text, who it is for and its title. */
    data class UseCaseWords(
        val text: String = "",
        val who: String? = null,
        val title: String? = null,
    )

    /** One rule, with its stance and topic. */
    data class RuleWords(
        val text: String = "",
        val stance: String? = null,
        val topic: String? = null,
    )

    data class GroupWords(
        val key: String = "",
        val name: String = "",
        val what: String = "",
    )

    /** A promise and the groups it matches. */
    data class Match(
        val promise: String = "",
        val groups: List<String> = emptyList(),
    )

    data class Explanation(
        val problem: List<SummaryStatement> = emptyList(),
        val audience: String? = null,
        val features: List<SummaryStatement> = emptyList(),
        val domain: List<Term> = emptyList(),
        val workflows: List<SummaryStatement> = emptyList(),
        val style: List<SummaryStatement> = emptyList(),
        val apps: List<AppWords> = emptyList(),
        val links: List<OverviewLink> = emptyList(),
        val rules: List<SummaryStatement> = emptyList(),
        val contribute: List<OverviewStep> = emptyList(),
        val delivery: List<SummaryStatement> = emptyList(),
        val environments: List<Term> = emptyList(),
        val config: List<SummaryStatement> = emptyList(),
        val settings: List<Term> = emptyList(),
        val note: String? = null,
        /** Statements the reading wrote, and how many held against the files they cite. */
        val written: Int = 0,
        val kept: Int = 0,
        val dropped: List<String> = emptyList(),
        /** Statements the check dropped. */
        val rejected: List<Dropped> = emptyList(),
        val unnamed: Int = 0,
        val compound: Int = 0,
        val groups: List<GroupWords> = emptyList(),
        val matches: List<Match> = emptyList(),
        /** The files the reading asked to see. */
        val asked: List<String> = emptyList(),
        val useCaseWords: List<UseCaseWords> = emptyList(),
        val ruleWords: List<RuleWords> = emptyList(),
    ) {
        // audience, matches, use cases, rule words and note do not count, so an explanation with
        // only an audience is empty.
        val empty: Boolean get() =
            problem.isEmpty() && features.isEmpty() && apps.isEmpty() && style.isEmpty() &&
                rules.isEmpty() && contribute.isEmpty() && domain.isEmpty() && workflows.isEmpty() &&
                delivery.isEmpty() && environments.isEmpty() && config.isEmpty() && settings.isEmpty() &&
                links.isEmpty() && groups.isEmpty()

        // Counts statements, terms and apps only; links, steps, groups and matches are left out.
        val size: Int get() =
            problem.size + features.size + workflows.size + domain.size + style.size + rules.size +
                delivery.size + config.size + environments.size + settings.size + apps.size

        /**
         * [other]'s statements fill whatever this one left empty, and the use cases of both are
         * merged. The note, the counts and the asked files start over.
         */
        fun with(other: Explanation): Explanation = Explanation(
            problem = problem.ifEmpty { other.problem },
            audience = audience ?: other.audience,
            features = features.ifEmpty { other.features },
            domain = domain.ifEmpty { other.domain },
            workflows = workflows.ifEmpty { other.workflows },
            style = style.ifEmpty { other.style },
            apps = apps.ifEmpty { other.apps },
            links = links.ifEmpty { other.links },
            rules = rules.ifEmpty { other.rules },
            contribute = contribute.ifEmpty { other.contribute },
            delivery = delivery.ifEmpty { other.delivery },
            environments = environments.ifEmpty { other.environments },
            config = config.ifEmpty { other.config },
            settings = settings.ifEmpty { other.settings },
            groups = groups.ifEmpty { other.groups },
            matches = matches.ifEmpty { other.matches },
            useCaseWords = (useCaseWords + other.useCaseWords).distinctBy { it.text },
            ruleWords = ruleWords.ifEmpty { other.ruleWords },
        )

        /**
         * Keep the statements [check] returns, and only those. An app without evidence is kept
         * as it is.
         */
        fun checked(check: (SummaryStatement) -> SummaryStatement?): Explanation {
            // A term goes when its meaning fails the check, and it keeps the checked meaning when
            // it passes.
            fun term(term: Term) = check(term.meaning)?.let { term.copy(meaning = it) }
            // links, contribute, groups, matches, audience and the word lists pass through
            // unchecked.
            return copy(
                problem = problem.mapNotNull(check),
                features = features.mapNotNull(check),
                workflows = workflows.mapNotNull(check),
                domain = domain.mapNotNull(::term),
                style = style.mapNotNull(check),
                rules = rules.mapNotNull(check),
                delivery = delivery.mapNotNull(check),
                config = config.mapNotNull(check),
                environments = environments.mapNotNull(::term),
                settings = settings.mapNotNull(::term),
                apps = apps.mapNotNull { app -> if (app.evidence.isEmpty()) app else check(SummaryStatement(app.what, app.evidence))?.let { app.copy(evidence = it.evidence) } },
            )
        }
    }

    companion object {
        /** The purpose the model calls are made under. */
        const val PURPOSE = "codemap-overview"

        /** The least time between two partial results. */
        private const val PARTIAL_MILLIS = 400L

        /** The reply field in which the reading asks to see more files. */
        private const val NEED = "need"

        /** The parts there are readers for. */
        val PARTS: List<String> get() = OverviewReaders.PARTS

        /** The four stances a rule may take. */
        val STANCES = listOf("never", "must", "avoid", "prefer")

        const val INPUT_TOKENS = 40000L

        /** The most it may ask the one reply to hold. */
        const val OUTPUT_TOKENS = 6000L

        /**
         * Build the part's prompt: the codebase, what was found in it, and the sources the part
         * gets to work from.
         */
        fun asked(part: String, name: String, built: OverviewBuilder.Built, sources: OverviewSources.Found, facts: Facts = Facts.NONE, extra: List<OverviewSources.Source> = emptyList()): Asked? {
            val reader = OverviewReaders.of(part) ?: return null
            val shown = reader.sources(sources) + extra
            val ids = Citations.ids(shown.map { it.path })
            // Shown sources whose last line starts with "(The " are offered as well.
            val truncated = shown.filter { s -> s.lines.lastOrNull()?.trimStart()?.startsWith("(The ") == true }.map { it.path }
            val offered = sources.unshown(part) + truncated
            // The reading is told it may ask for more only when something can be offered;
            // otherwise the MORE text is left out.
            return Asked(reader, input(reader, name, built, shown, ids, reader.catalog(sources), reader.items(facts), more = offered.isNotEmpty()), ids, shown, offered)
        }

        /**
         * The codebase, then the part's own items, then the files under their citation names and
         * the other files by name. With [more], the reading is told it may ask for more.
         */
        private fun input(reader: OverviewReader, name: String, built: OverviewBuilder.Built, sources: List<OverviewSources.Source>, ids: Map<String, String>, catalog: List<String>, items: List<String>, more: Boolean = false): String = buildString {
            append("Read the codebase below.").append('\n')
            append('\n').append("The codebase $name.").append('\n')
            append('\n')
            if (reader.showsStack) {
                append("Its apps (id | kind | folder | stack | HTTP routes):").append('\n')
                // An app at the repository root has an empty path, shown as "(root)".
                for (a in built.apps) append("- ${a.id} | ${a.kind} | ${a.path.ifEmpty { "(root)" }} | ${a.stack.joinToString(", ") { it.name }} | ${a.routes}").append('\n')
                if (built.externals.isNotEmpty()) {
                    append('\n').append("Outside services the apps use (id | name | used by):").append('\n')
                    for (e in built.externals) append("- ext:${e.id} | ${e.name} | ${e.apps.joinToString(", ")}").append('\n')
                }
                if (built.tags.isNotEmpty()) append('\n').append("Traits read from the code: ${built.tags.joinToString("; ") { "${it.label} (${it.detail})" }}").append('\n')
            } else {
                // Kind and folder only.
                append("Its apps (id | kind | folder):").append('\n')
                for (a in built.apps) append("- ${a.id} | ${a.kind} | ${a.path.ifEmpty { "(root)" }}").append('\n')
            }
            if (items.isNotEmpty()) {
                append('\n')
                for (l in items) append(l).append('\n')
            }
            // A reader that needs sources always gets its heading, with "(none found)" when there
            // are none, so the model is told the folder had none.
            if (sources.isNotEmpty() || reader.needsSources) {
                append('\n').append("${reader.heading}. Each file has a short name to cite it by, and each line its number in the file:").append('\n')
                if (sources.isEmpty()) append("(none found)").append('\n')
            }
            // The ids are flipped to path → name so that each file can be headed by its name.
            val ids = ids.entries.associate { (id, path) -> path to id }
            for (s in sources) {
                // Each file under its short name.
                append('\n').append("${ids[s.path]} = ${s.path}:").append('\n')
                for (l in s.lines) append(l).append('\n')
            }
            // The other files are only named.
            if (catalog.isNotEmpty()) {
                append('\n').append("Other files, not shown (path — title):").append('\n')
                for (line in catalog) append("- $line").append('\n')
            }
            if (more) {
                append('\n').append(Grounding.MORE).append('\n')
            }
        }

        fun words(line: String) = ReplyCheck.words(line)

        /** Every file the reply cites, including the ones nested deeper in it. */
        private fun collect(files: Set<String>, cited: MutableSet<String>, node: JsonNode?) {
            // Any object at any depth with a "file" field counts as a citation. Paths outside
            // files are ignored, so their text is never read.
            node ?: return
            when {
                node.isObject -> {
                    val path = ModelJson.string(node, "file")
                    if (path != null && path in files) cited += path
                    node.properties().forEach { (_, value) -> collect(files, cited, value) }
                }
                node.isArray -> node.forEach { collect(files, cited, it) }
            }
        }
    }
}
