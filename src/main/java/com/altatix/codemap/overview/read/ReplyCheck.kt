package com.altatix.codemap.overview.read

import com.altatix.ai.ModelJson
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.insight.Citable
import com.altatix.codemap.insight.Keys
import com.altatix.codemap.insight.SummaryChecker
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.fact.Facts
import tools.jackson.databind.JsonNode

/**
 * Checks what the reader's reply claims about the repo against the lines it
 * was shown.
 *
 * An `evidence` entry counts only if it names a file that was shown and lines
 * inside it, and a statement counts only if the insight checker accepts it
 * against those lines. Kept statements whose quoted names appear in none of
 * their cited files, or that say more than one sentence, are counted.
 * Refused statements are recorded with the reason they were refused.
 *
 * Surviving evidence is stamped with the hash of the lines it points at, read
 * from what was shown.
 */
class ReplyCheck(
    val built: OverviewBuilder.Built,
    val facts: Facts,
    texts: Map<String, String>,
    // Files whose evidence gets no hash stamped.
    private val unstamped: Set<String> = emptySet(),
) {
    /**
     * `lines()` splits on \n, \r\n and \r. A trailing newline leaves a final empty line, which
     * counts toward the line total.
     */
    private val lines: Map<String, List<String>> = texts.mapValues { (_, text) -> text.lines() }
    private val whole: Map<String, String> = texts.mapValues { (_, text) -> text.lowercase() }

    // Checks each statement against the content words of the shown lines.
    private val checker = SummaryChecker(
        lines.mapValues { (_, all) ->
            Citable(
                all.size,
                all.withIndex().associate { (index, line) -> (index + 1) to words(line) },
                emptySet(),
            )
        },
        emptyMap(),
        null,
        true,
    )

    // How many statements the model wrote and how many survived the checks.
    var written = 0
        private set
    var kept = 0
        private set

    // The statements that were refused, each with the reason it was refused.
    val dropped = ArrayList<Dropped>()

    // Kept statements that quote a name none of their cited files holds.
    var unnamed = 0
        private set

    // Kept statements that say more than one sentence.
    var compound = 0
        private set

    // Keeps the statements of `field` that pass the checks, at most `max`.
    // [kept] also returns the node each statement came from.
    fun statements(reply: JsonNode?, field: String, max: Int): List<SummaryStatement> =
        kept(reply, field, max).map { it.first }

    /**
     * The list is built eagerly before `take`, so every statement in the array is checked and
     * counted in [written] and [kept], even past `max`.
     */
    fun kept(reply: JsonNode?, field: String, max: Int): List<Pair<SummaryStatement, JsonNode>> =
        ModelJson.array(reply, field)
            .mapNotNull { raw -> statement(raw)?.let { it to raw } }
            .take(max)

    fun statement(node: JsonNode, field: String = "text"): SummaryStatement? {
        // This is counted before the check, so refused statements whose text is blank or longer
        // than DROPPED_GUARD still count, even though they are never recorded in [dropped].
        written++
        val held = checker.statement(node, field)
        if (held == null) {
            ModelJson.string(node, field)
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= DROPPED_GUARD }
                ?.let { dropped += Dropped(it, why(node)) }
            return null
        }
        kept++
        val sources = held.evidence.map { evidence -> evidence.file }.distinct()
        // Names are lowercased here to match the lowercased paths and [whole]. A statement adds at
        // most one to [unnamed], however many names are missing.
        if (quoted(held.text).any { name -> sources.none { file -> holds(file, name.lowercase()) } }) unnamed++
        if (sentences(held.text) > 1) compound++
        // Evidence from unstamped files carries no hash.
        return held.copy(
            evidence = held.evidence.map { evidence ->
                evidence.copy(
                    hash = if (evidence.file in unstamped) null
                    else hash(evidence.file, evidence.startLine, evidence.endLine),
                )
            },
        )
    }

    /**
     * Any one of these is enough: the same path, a path ending in the name, the same last segment,
     * or a word-edge mention in the file's text.
     */
    private fun holds(file: String, name: String): Boolean {
        val path = file.lowercase()
        return path == name || path.endsWith("/$name") ||
            path.substringAfterLast('/') == name.substringAfterLast('/') ||
            mentions(whole.getValue(file), name)
    }

    fun worded(text: String, holds: Boolean, reason: String): Boolean {
        written++
        if (holds) kept++
        else if (text.length <= DROPPED_GUARD) dropped += Dropped(text, reason)
        return holds
    }

    // Why a statement was refused, in one sentence.
    private fun why(node: JsonNode): String {
        val given = ModelJson.array(node, "evidence")
        return when {
            given.isEmpty() -> "It cites no lines."
            given.none { evidence(it) != null } -> "The lines it cites are not in what the reader was shown."
            else -> "It shares no word with the lines it cites."
        }
    }

    // Resolve one cited `{file, lines}` (or the first valid one of an array)
    // against what was shown, so a made-up file or line range cannot pass.
    // It stamps no hash; the stamp is taken at [statement].
    fun evidence(given: JsonNode?): KnowledgeEvidence? {
        // The array case recurses per item. An empty array resolves to null.
        if (given != null && given.isArray) return given.firstNotNullOfOrNull { item -> evidence(item) }
        // The file must match a shown path exactly, case included.
        val file = ModelJson.string(given, "file")?.takeIf { it in lines } ?: return null
        val count = lines.getValue(file).size
        val raw = given?.get("lines") ?: return null
        val (start, end) = when {
            raw.isNumber -> raw.asInt().let { it to it }
            // With two numbers, the last is the end. An array of any other size, or one holding a
            // non-number, is refused.
            raw.isArray && raw.size() in 1..2 && raw.all { it.isNumber } -> raw[0].asInt() to raw[raw.size() - 1].asInt()
            else -> return null
        }
        // Reversed ranges are refused, not swapped. On a 10-line file, [3] gives 3..3, [2, 5]
        // gives 2..5, and [5, 2] or [4, 11] give null.
        return if (start in 1..end && end <= count) KnowledgeEvidence(file, start, end) else null
    }

    // The lines a citation points at.
    fun cited(at: KnowledgeEvidence): String = lines[at.file]?.subList(at.startLine - 1, at.endLine)?.joinToString("\n").orEmpty()

    private fun hash(file: String, start: Int, end: Int): String? {
        val all = lines[file] ?: return null
        // An out-of-range citation yields null instead of letting `subList` throw.
        if (start !in 1..end || end > all.size) return null
        return hashOf(all.subList(start - 1, end))
    }

    // A short label: one line, bounded. Null when it is not one.
    fun line(node: JsonNode?, field: String, guard: Int): String? {
        val raw = ModelJson.string(node, field) ?: return null
        // Runs of spaces, tabs and newlines collapse to one space before the length is checked, so
        // "a\n  b" becomes "a b".
        val one = raw.split(' ', '\n', '\t', '\r').filter { it.isNotEmpty() }.joinToString(" ")
        return one.takeIf { it.isNotEmpty() && it.length <= guard }
    }

    companion object {
        // Longest refused text that is recorded in [dropped].
        private const val DROPPED_GUARD = 1000

        // Filler words that say nothing when cited.
        private val STOP = setOf(
            "the", "and", "for", "with", "that", "this", "from", "into", "your", "you",
            "are", "was", "were", "has", "have", "its", "not", "but", "all", "any",
            "can", "each", "one", "two", "use", "uses", "used", "when", "what", "which",
            "who", "how", "will", "should", "must", "may", "then", "than", "them", "they",
            "their", "there", "here", "also", "only", "more", "most", "some", "such", "other",
            "about", "over", "under", "between", "where", "while", "without", "within", "does", "done",
            "make",
        )

        // The content words of a line: lowercased, at least three letters long,
        // and not filler.
        fun words(line: String): Set<String> = SummaryChecker.words(line)
            .mapNotNullTo(HashSet()) { word ->
                word.lowercase().takeIf { it.length >= 3 && it !in STOP }
            }

        // The content words of a text with camelCase and snake_case identifiers
        // split apart, so `HttpClient` reads as "http client".
        fun nameWords(text: String): Set<String> {
            val apart = buildString {
                for (index in text.indices) {
                    val c = text[index]
                    // This splits only where a lowercase letter meets an uppercase one, so
                    // "parseJson" gives "parse json" but "HTTPClient" stays one word.
                    if (c.isUpperCase() && index > 0 && text[index - 1].isLowerCase()) append(' ')
                    append(if (c == '_') ' ' else c)
                }
            }
            return words(apart)
        }

        // The non-blank backticked names a text quotes.
        fun quoted(text: String): List<String> = text.split('`')
            .filterIndexed { index, part -> index % 2 == 1 && part.isNotBlank() }

        // How many things the statement says, reading punctuation the way a line
        // means it: a period closing a sentence is followed by a space and a
        // capital, which an extension inside `.md` or a lowercase abbreviation is not.
        fun sentences(text: String): Int {
            val prose = text.split('`')
                .filterIndexed { index, _ -> index % 2 == 0 }
                .joinToString("x")
            // Backticked spans become one lowercase "x", so a quoted name can neither start nor
            // end a sentence. "Loads `a.B`. Then saves." reads as "Loads x. Then saves." and
            // counts 2. The range stops two short so index + 2 stays in bounds.
            return 1 + (0 until prose.length - 2).count { index ->
                prose[index] in ".?!" &&
                    prose[index + 1] == ' ' &&
                    prose[index + 2].isUpperCase()
            }
        }

        // Content address of a block of lines: the digest of its concatenation,
        // each line trimmed so whitespace edits don't change it.
        fun hashOf(lines: List<String>): String = Keys.sha(lines.joinToString("\n") { it.trim() })

        // Does `text` refer to `name` at a word edge, not inside a longer one?
        // `findings.yaml` sits inside `take_findings.yaml`, so bare containment
        // calls the written name found when only the longer one is there.
        fun mentions(text: String, name: String): Boolean {
            // An empty name would match at index 0 with no neighbours, so it would always be
            // found.
            if (name.isEmpty()) return false
            var at = text.indexOf(name)
            while (at >= 0) {
                val before = text.getOrNull(at - 1)
                val after = text.getOrNull(at + name.length)
                if ((before == null || !before.isLetterOrDigit()) &&
                    (after == null || !after.isLetterOrDigit())
                ) return true
                // This restarts one past the last hit, so a later occurrence at a clean edge is
                // still found.
                at = text.indexOf(name, at + 1)
            }
            return false
        }
    }
}
