/*
 * Stand-in for the LLM server: an OpenAI-compatible chat-completions endpoint (POST /v1/chat/completions, plain and
 * streamed as server-sent events) on 127.0.0.1, so the code map's AI jobs run on this machine without a model.
 *
 * It answers from the request it gets. Where a prompt asks for JSON of a given shape ("Answer with JSON only: {...}",
 * or JSON Lines templates), it fills that shape from the data fenced in the prompt: the paths, ids, names, headings
 * and numbered lines it was given, so that what the code checks (paths, ids, cited lines) holds. A Mermaid repair
 * request gets its diagram back with unsafe labels quoted. Anything else gets a sentence made from its data.
 *
 * Start: `java ... stubs.llm.LlmStandInKt [port]` (0 or nothing = any free port); it prints the address to point
 * CODEMAP_AI_URL at.
 */
package stubs.llm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.JsonNodeFactory
import tools.jackson.databind.node.ObjectNode

private val mapper = JsonMapper()
private val nodes = JsonNodeFactory.instance

fun main(args: Array<String>) {
    val server = start(args.firstOrNull()?.toInt() ?: 0)
    println("LLM stand-in at http://127.0.0.1:${server.address.port}/v1")
}

/** Starts the stand-in on [port] of 127.0.0.1 (0 = any free port); stop it with `stop(0)`. */
fun start(port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/v1/chat/completions") { exchange -> exchange.use(::answer) }
    server.executor = Executors.newCachedThreadPool()
    server.start()
    return server
}

private fun answer(exchange: HttpExchange) {
    if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
    val request = mapper.readTree(exchange.requestBody)
    val said = { role: String ->
        request["messages"].filter { it["role"]?.asString() == role }.joinToString("\n") { content(it["content"]) }
    }
    val reply = Reply(system = said("system"), user = said("user")).text()
    val model = request["model"]?.asString() ?: "stand-in"
    val created = System.currentTimeMillis() / 1000
    fun choice(key: String, text: String?, finish: String?) = nodes.objectNode().apply {
        put("index", 0)
        set(key, nodes.objectNode().apply { put("role", "assistant"); text?.let { put("content", it) } })
        if (finish == null) putNull("finish_reason") else put("finish_reason", finish)
    }
    fun body(kind: String, choice: ObjectNode) = nodes.objectNode().apply {
        put("id", "chatcmpl-stand-in"); put("object", kind); put("created", created); put("model", model)
        set("choices", nodes.arrayNode().add(choice))
    }
    if (request["stream"]?.asBoolean() == true) {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        val send = { data: String -> out.write("data: $data\n\n".toByteArray()); out.flush() }
        // Whole lines go out as they are written, long lines in pieces.
        Regex("[^\\n]{1,80}\\n?|\\n").findAll(reply).forEach {
            send(mapper.writeValueAsString(body("chat.completion.chunk", choice("delta", it.value, null))))
        }
        send(mapper.writeValueAsString(body("chat.completion.chunk", choice("delta", null, "stop"))))
        send("[DONE]")
    } else {
        val whole = body("chat.completion", choice("message", reply, "stop")).apply {
            set("usage", nodes.objectNode().apply {
                put("prompt_tokens", 0); put("completion_tokens", 0); put("total_tokens", 0)
            })
        }
        val bytes = mapper.writeValueAsBytes(whole)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

// A message's text: a string, or the text parts of a list.
private fun content(node: JsonNode?): String = when {
    node == null || node.isNull -> ""
    node.isArray -> node.joinToString("\n") { it["text"]?.asString().orEmpty() }
    else -> node.asString()
}

/** One piece of the fenced data: a fenced file, a heading, a list row or a numbered source line. */
private class Piece(val kind: String, val text: String, val heading: Piece?) {
    /** Columns of a `- a | b | c` row. */
    var columns: List<String> = emptyList()

    /** Column names of a heading, from its `(a | b | c)`. */
    var names: List<String> = emptyList()

    /** For a numbered line: its number and the short name or path it is cited by. */
    var number = 0
    var cite: String? = null

    var paths: List<String> = PATH.findAll(text).map { it.value.trimEnd('.', ',', ':', ')') }.filter { it != "(root)/" }.toList()

    val files get() = paths.filter { it.substringAfterLast('/').contains('.') && !it.endsWith("/") }
    val folders get() = paths.filter { it.endsWith("/") || !it.substringAfterLast('/').contains('.') }.map { it.trimEnd('/') } +
        files.filter { '/' in it }.map { it.substringBeforeLast('/') }

    /** A heading's name: without its marks, its column list and its colon. */
    val title get() = text.trimStart('#', ' ').substringBefore(" (").trimEnd(':').trim()

    /** Identifier-like words, code names first. */
    val words: List<String>
        get() {
            val all = WORD.findAll(text.substringAfter("| ")).map { it.value }.filter { it.lowercase() !in STOP }.distinct().toList()
            return all.filter { w -> w.drop(1).any(Char::isUpperCase) || '_' in w } + all.filter { w -> w.drop(1).none(Char::isUpperCase) && '_' !in w }
        }

    companion object {
        val PATH = Regex("(?<![\\w./:@-])(?:[\\w.@-]+/)+[\\w.@-]*|(?<![\\w./:@-])[\\w@-]+\\.(?:md|kt|kts|java|ts|tsx|js|jsx|py|go|rs|rb|php|swift|json|ya?ml|toml|xml|gradle|txt|sh|c|cc|cpp|h|hpp|cs|lua|scala|dart|sql|html|css|vue|svelte|proto|mk|cfg|ini|conf|lock)\\b")
        val WORD = Regex("[A-Za-z_][A-Za-z0-9_]{2,}")
        val STOP = setOf("the", "and", "for", "with", "that", "this", "from", "into", "its", "are", "was", "not", "but", "all",
            "any", "can", "each", "one", "use", "uses", "used", "when", "what", "which", "how", "will", "then", "than",
            "also", "only", "more", "most", "some", "lines", "line", "files", "file", "score", "dependents",
            "package", "import", "class", "interface", "object", "function", "fun", "def", "val", "var", "let", "const",
            "return", "public", "private", "internal", "static", "void")
    }
}

/** The data a prompt fences, read into pieces. */
private class Data(user: String, system: String) {
    val pieces = ArrayList<Piece>()

    // Column names the instructions give for rows that have none above them (`- id | name | ...`).
    private val columns = Regex("`- ([^`]+ \\| [^`]+)`").find(system)?.groupValues?.get(1)?.split(" | ").orEmpty()

    init {
        val fences = FENCE.findAll(user).map { it.groupValues[1] to it.groupValues[2] }.toList()
            .ifEmpty { listOf("prompt" to user) }
        for ((source, body) in fences) {
            val fence = source.removePrefix("file:").takeIf { source.startsWith("file:") }?.let { path ->
                Piece("fence", body.lineSequence().map(String::trim).filterNot(::isHeading).take(40).joinToString("\n"), null).also { it.paths = listOf(path); pieces += it }
            }
            var heading: Piece? = null
            var cite: String? = fence?.paths?.first()
            for (raw in body.lines()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                val shortName = Regex("^([A-Z]\\d+) = (.+):$").find(line)
                val numbered = Regex("^(\\d+)(?::| \\|) ?(.*)$").find(line)
                when {
                    shortName != null -> {
                        cite = shortName.groupValues[1]
                        heading = Piece("heading", shortName.groupValues[2], null).also { pieces += it }
                    }
                    numbered != null -> pieces += Piece("line", numbered.groupValues[2], heading).also {
                        it.number = numbered.groupValues[1].toInt()
                        it.cite = cite
                    }
                    isHeading(line) -> {
                        heading = Piece("heading", line, null).also { h ->
                            h.names = Regex("\\(([^()]*\\|[^()]*)\\)").find(line)?.groupValues?.get(1)?.split(" | ").orEmpty()
                            pieces += h
                        }
                    }
                    else -> pieces += Piece("row", line, heading).also {
                        if (line.startsWith("- ") && " | " in line) it.columns = line.removePrefix("- ").split(" | ").map(String::trim)
                    }
                }
            }
        }
    }

    private fun isHeading(line: String) = line.startsWith("#") || (line.endsWith(":") && !line.startsWith("-"))

    /** The column names that apply to a row. */
    fun names(row: Piece): List<String> = row.heading?.names?.takeIf { it.isNotEmpty() } ?: columns

    companion object {
        val FENCE = Regex("<untrusted-data source=\"([^\"]*)\">\\n(.*?)\\n</untrusted-data>", RegexOption.DOT_MATCHES_ALL)
    }
}

/** A shape from a prompt's JSON example: an object, an array, alternatives, or one value with its example text. */
private sealed interface Shape {
    class Obj(val fields: List<Pair<String, Shape>>) : Shape
    class Arr(val element: Shape?) : Shape
    class Alt(val options: List<Shape>) : Shape
    class Value(val example: String, val quoted: Boolean) : Shape
}

/** Reads the JSON-like example of a prompt leniently: placeholders, `...`, `… the same …` and `{..} or {..}`. */
private class ShapeReader(private val text: String) {
    private var at = 0
    private val arrays = ArrayList<Pair<String, Shape.Arr>>()

    fun read(): Shape = value("")

    private fun value(key: String): Shape {
        skip()
        return when (text.getOrNull(at)) {
            '{' -> obj()
            '[' -> arr(key)
            '"' -> Shape.Value(string(), quoted = true)
            else -> Shape.Value(bare(), quoted = false)
        }
    }

    private fun obj(): Shape.Obj {
        at++
        val fields = ArrayList<Pair<String, Shape>>()
        while (true) {
            skip()
            when (text.getOrNull(at)) {
                null -> return Shape.Obj(fields)
                '}' -> { at++; return Shape.Obj(fields) }
                ',' -> at++
                '"' -> {
                    val key = string()
                    skip()
                    if (text.getOrNull(at) == ':') at++
                    fields += key to value(key)
                }
                else -> bare()
            }
        }
    }

    private fun arr(key: String): Shape.Arr {
        at++
        var element: Shape? = null
        var same = false
        while (true) {
            skip()
            when (text.getOrNull(at)) {
                null, ']' -> {
                    at++
                    // `[…]` and `[… the same …]` repeat an earlier list of that name, else the last list of objects.
                    val shape = element?.let { Shape.Arr(it) }
                        ?: arrays.lastOrNull { it.first == key }?.second
                        ?: if (same) arrays.lastOrNull { it.second.element !is Shape.Value }?.second ?: Shape.Arr(null) else Shape.Arr(null)
                    arrays += key to shape
                    return shape
                }
                ',' -> at++
                '{', '[', '"' -> {
                    val item = value(key)
                    skip()
                    val options = arrayListOf(item)
                    while (text.startsWith("or ", at)) {
                        at += 3
                        options += value(key)
                        skip()
                    }
                    if (element == null) element = if (options.size > 1) Shape.Alt(options) else item
                }
                else -> if ("same" in bare()) same = true
            }
        }
    }

    private fun string(): String {
        val start = ++at
        while (at < text.length && text[at] != '"') at += if (text[at] == '\\') 2 else 1
        return text.substring(start, minOf(at++, text.length)).replace("\\\"", "\"")
    }

    private fun bare(): String {
        val start = at
        while (at < text.length && text[at] !in ",]}\"{[") at++
        if (at == start) at++
        return text.substring(start, at).trim()
    }

    private fun skip() {
        while (at < text.length && text[at].isWhitespace()) at++
    }
}

/** How a value of the example is filled. */
private enum class Fill { FILE, FOLDER, HEADING, COLUMN, ID, CITE, FILE_LINE, LINES, LINE, LITERAL, LABEL, PROSE }

/** The reply to one prompt. */
private class Reply(private val system: String, private val user: String) {
    private val data = Data(user, system)

    // Pieces already used to anchor an element, per kind of anchor, so lists do not repeat themselves.
    private val used = HashMap<String, MutableSet<Piece>>()

    // The ids chosen by the objects being filled, so an id nested in another (F1.S2 in F1) extends it.
    private val scopes = ArrayDeque<String>()

    fun text(): String {
        val asked = system + "\n" + user.replace(Data.FENCE, "")
        val json = asked.indexOf("Answer with JSON only")
        if (json >= 0) {
            val shape = ShapeReader(asked.substring(asked.indexOf('{', json))).read()
            return mapper.writeValueAsString(value("", shape, null, ArrayList(), 0))
        }
        if ("JSON Lines" in asked) return jsonLines(asked)
        if ("Mermaid" in asked) return mermaid()
        return prose(data.pieces.take(1), 300)
    }

    // One line per template line, each filled up to three times from pieces not used yet.
    private fun jsonLines(asked: String): String =
        asked.lines().mapNotNull { Regex("\\{\"in\":.*\\}").find(it)?.value }.distinct()
            .map { ShapeReader(it).read() }
            .flatMap { shape -> elements(shape, null, 0, 3) }
            .joinToString("") { mapper.writeValueAsString(it) + "\n" }

    private fun value(key: String, shape: Shape, anchor: Piece?, context: MutableList<Piece>, depth: Int): JsonNode = when {
        // `[first,last]` is one range, not a list.
        key == "lines" -> scalar(key, Shape.Value("…", quoted = true), anchor, context, emptySet()) ?: nodes.nullNode()
        shape is Shape.Obj -> obj(shape, anchor, context, depth)
        shape is Shape.Arr -> arr(key, shape, anchor, context, depth)
        // The first option the data can fill.
        shape is Shape.Alt -> value(key, shape.options.firstOrNull { primary(it)?.let { p -> candidates(p).isNotEmpty() } != false } ?: shape.options[0], anchor, context, depth)
        else -> scalar(key, shape as Shape.Value, anchor, context, emptySet()) ?: nodes.nullNode()
    }

    private fun arr(key: String, shape: Shape.Arr, anchor: Piece?, context: MutableList<Piece>, depth: Int): ArrayNode {
        val out = nodes.arrayNode()
        val element = shape.element ?: return out
        if (element is Shape.Value) {
            val taken = HashSet<String>()
            scalar(key, element, anchor, context, taken)?.let { first ->
                taken += first.asString()
                out.add(first)
                val own = context.filter { it === anchor || (anchor != null && it.heading === anchor) }.toMutableList()
                if (fill(key, element) !in setOf(Fill.CITE, Fill.FILE_LINE, Fill.LINES)) repeat(2) {
                    scalar(key, element, anchor, own, taken, more = true)?.let { if (taken.add(it.asString())) out.add(it) }
                }
            }
            return out
        }
        elements(element, anchor, depth + 1, if (depth == 0) 4 else 2).forEach(out::add)
        return out
    }

    // The elements of a list of objects: one per piece that can anchor it, the parent's own piece first.
    private fun elements(shape: Shape, parent: Piece?, depth: Int, max: Int): List<JsonNode> {
        val need = primary(shape) ?: return listOf(value("", shape, parent, ArrayList(parent?.let { listOf(it) }.orEmpty()), depth))
        val all = candidates(need)
        val fences = all.filter { it.kind == "fence" }
        val taken = used.getOrPut(need.first.name + need.second) { HashSet() }
        val anchors = when {
            parent != null && parent in all && depth > 1 -> listOf(parent)
            fences.size > 1 -> fences
            // One element per value: two pieces naming the same file or id make one.
            else -> all.filter { it !in taken }.distinctBy { token(need.first, need.second, it, emptySet()) ?: it }.take(max)
        }
        taken += anchors
        return anchors.map { value("", shape, it, arrayListOf(it), depth) }
    }

    private fun obj(shape: Shape.Obj, anchor: Piece?, context: MutableList<Piece>, depth: Int): ObjectNode {
        val values = HashMap<String, JsonNode>()
        val taken = HashSet<String>()
        val outer = scopes.size
        // Values that point at the data first, then the words about them.
        for ((key, field) in shape.fields.sortedBy { (k, v) -> if (v is Shape.Value && fill(k, v) in WORDS) 1 else 0 }) {
            values[key] = when (field) {
                is Shape.Value -> scalar(key, field, anchor, context, taken)?.also {
                    taken += it.asString()
                    if (fill(key, field) == Fill.ID) scopes.addLast(it.asString())
                } ?: continue
                else -> value(key, field, anchor, context, depth)
            }
        }
        while (scopes.size > outer) scopes.removeLast()
        return nodes.objectNode().apply { shape.fields.forEach { (key, _) -> values[key]?.let { set(key, it) } } }
    }

    /** One value: taken from the anchor when it has one, else from a piece not used yet; words from the context. */
    private fun scalar(key: String, shape: Shape.Value, anchor: Piece?, context: MutableList<Piece>, taken: Set<String>, more: Boolean = false): JsonNode? {
        val fill = fill(key, shape)
        val hint = "$key ${shape.example}"
        return when (fill) {
            Fill.LITERAL -> nodes.stringNode(shape.example)
            Fill.LABEL -> nodes.stringNode(label(context.firstOrNull() ?: data.pieces.firstOrNull()))
            Fill.PROSE -> nodes.stringNode(prose(context.ifEmpty { data.pieces.take(1) }, 200))
            Fill.LINES -> pick(fill to hint, anchor, context, taken, more) { p -> p.number.takeIf { p.kind == "line" }?.toString() }
                ?.let { n -> nodes.arrayNode().add(n.toInt()).add(n.toInt()) }
            Fill.LINE -> pick(fill to hint, anchor, context, taken, more) { p -> p.number.takeIf { p.kind == "line" }?.toString() }
                ?.let { nodes.numberNode(it.toInt()) }
            else -> (if (fill == Fill.ID) shape.example else hint).let { asked ->
                pick(fill to asked, anchor, context, taken, more) { p -> token(fill, asked, p, taken) }?.let { nodes.stringNode(it) }
            }
        }
    }

    // The first token [of] gives, from the anchor, then from the context, then (unless [more] of a list) from other
    // candidates, the rows under the anchor first.
    private fun pick(need: Pair<Fill, String>, anchor: Piece?, context: MutableList<Piece>, taken: Set<String>, more: Boolean, of: (Piece) -> String?): String? {
        val others = if (more) data.pieces.filter { anchor != null && it.heading === anchor } else candidates(need).sortedByDescending { anchor != null && it.heading === anchor }
        for (piece in listOfNotNull(anchor) + context + others) {
            val token = of(piece)?.takeIf { it !in taken } ?: continue
            if (piece !in context) context += piece
            return token
        }
        return null
    }

    private fun token(fill: Fill, hint: String, piece: Piece, taken: Set<String>): String? = when (fill) {
        Fill.FILE -> piece.files.firstOrNull { it !in taken }
        Fill.FOLDER -> piece.folders.firstOrNull { it !in taken && it.isNotEmpty() }
        Fill.HEADING -> piece.title.takeIf { piece.kind == "heading" } ?: piece.heading?.title
        Fill.COLUMN -> column(piece, hint, taken)
        Fill.ID -> ids(hint, piece).firstOrNull { it !in taken }
        Fill.CITE -> piece.cite?.takeIf { piece.kind == "line" && piece.words.size >= 2 }?.let { "$it:${piece.number}" }
        Fill.FILE_LINE -> Regex("(${Piece.PATH.pattern}):(\\d+)").find(piece.text)?.value
        else -> null
    }

    // The value of the row's column that best matches the hint: the first name of a list, never "-".
    private fun column(piece: Piece, hint: String, taken: Set<String>): String? {
        if (piece.columns.isEmpty()) return null
        val names = data.names(piece)
        val best = names.indices.maxByOrNull { i -> score(names[i], hint) * 100 - i } ?: 0
        return piece.columns.getOrNull(best)?.split(", ")?.firstOrNull { it.isNotBlank() && it != "-" && it !in taken }
    }

    /** The first kind of value a shape needs from the data, with its hint: what anchors one of its elements. */
    private fun primary(shape: Shape, key: String = ""): Pair<Fill, String>? = when (shape) {
        is Shape.Obj -> shape.fields.firstNotNullOfOrNull { (k, v) -> primary(v, k) }
        is Shape.Arr -> if (key == "lines") Fill.LINES to key else shape.element?.let { primary(it, key) }
        is Shape.Alt -> shape.options.firstNotNullOfOrNull { option -> primary(option, key)?.takeIf { candidates(it).isNotEmpty() } }
            ?: primary(shape.options[0], key)
        is Shape.Value -> fill(key, shape).takeIf { it !in WORDS && it != Fill.LITERAL }?.let { it to if (it == Fill.ID) shape.example else "$key ${shape.example}" }
    }

    /** The pieces that can give a value of this kind, the best matches of the hint first. */
    private fun candidates(need: Pair<Fill, String>): List<Piece> {
        val (fill, hint) = need
        val able = data.pieces.filter { p ->
            when (fill) {
                Fill.FILE -> p.files.isNotEmpty()
                Fill.FOLDER -> p.folders.any { it.isNotEmpty() }
                Fill.HEADING -> p.kind == "heading" && data.pieces.any { it.heading === p }
                Fill.COLUMN -> p.columns.isNotEmpty()
                Fill.ID -> ids(hint, p).any()
                Fill.CITE -> p.kind == "line" && p.cite != null && p.words.size >= 2
                Fill.FILE_LINE -> Regex("(${Piece.PATH.pattern}):\\d+").containsMatchIn(p.text)
                Fill.LINES, Fill.LINE -> p.kind == "line" && p.words.isNotEmpty()
                else -> false
            }
        }
        if (fill != Fill.COLUMN && fill != Fill.FILE) return able
        // Rows under the heading that matches the hint best: for a column only those, for a file those first.
        val scored = able.groupBy { p -> score(p.heading?.text.orEmpty(), hint) }
        val best = scored.keys.maxOrNull()?.takeIf { it > 0 } ?: return able
        return scored.getValue(best) + if (fill == Fill.FILE) able.filter { it !in scored.getValue(best) } else emptyList()
    }

    // The ids of the example's form in a piece; one nested in another (F1.S2) only under the id chosen above it.
    private fun ids(example: String, piece: Piece): List<String> =
        shapeOf(example).findAll(piece.text).map { it.value }
            .filter { id -> '.' !in example || scopes.isEmpty() || scopes.any { id.startsWith("$it.") } }.toList()

    private fun fill(key: String, shape: Shape.Value): Fill {
        val example = shape.example
        val hint = "$key $example".lowercase()
        return when {
            key == "lines" -> Fill.LINES
            !shape.quoted && key in setOf("startLine", "endLine") -> Fill.LINE
            !shape.quoted -> Fill.LITERAL
            Regex("^[A-Z]{1,3}\\d+:\\d+(-\\d+)?$").matches(example) -> Fill.CITE
            Regex("^[A-Z]{1,3}\\d+(\\.[A-Z]{1,3}\\d+)*$").matches(example) -> Fill.ID
            Regex("^(file|path):line$").matches(example) -> Fill.FILE_LINE
            !PLACEHOLDER.matches(example) -> Fill.LITERAL
            "sentence" in hint -> Fill.PROSE
            key == "prefixes" || "folder" in hint -> Fill.FOLDER
            key in setOf("path", "file", "files") || "path" in hint -> Fill.FILE
            key == "section" || Regex("^<(a )?(chapter|heading)").containsMatchIn(example) -> Fill.HEADING
            Regex("\\bids?\\b|listed|from the list").containsMatchIn(hint) || key in setOf("symbol", "symbols", "marks", "items", "aliases") -> Fill.COLUMN
            key in setOf("name", "title", "who", "role", "label", "stance", "topic", "kind", "key", "tags", "complexity", "related", "entities") ||
                "words" in hint -> Fill.LABEL
            else -> Fill.PROSE
        }
    }

    /** A few words naming what the context is about. */
    private fun label(piece: Piece?): String {
        piece ?: return "The code"
        val names = if (piece.columns.isNotEmpty()) data.names(piece) else emptyList()
        val named = names.indexOfFirst { score(it, "name title") > 0 }.takeIf { it >= 0 }?.let { piece.columns.getOrNull(it) }
        val text = named
            ?: piece.columns.firstOrNull { c -> c.isNotBlank() && Piece.PATH.find(c) == null && c.any(Char::isLetter) }
            ?: piece.files.firstOrNull()?.substringAfterLast('/')
            ?: piece.folders.firstOrNull()?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
            ?: (if (piece.kind == "heading") piece.title else piece.words.take(3).joinToString(" "))
        return text.take(30).trim().replaceFirstChar(Char::uppercaseChar).ifEmpty { "The code" }
    }

    /** One sentence about the context: a cited line's own words, else the names and paths of the pieces. */
    private fun prose(context: List<Piece>, max: Int): String {
        val line = context.firstOrNull { it.kind == "line" }
        val text = if (line != null) {
            line.text.replace(Regex("[#*>`|]"), " ").replace(Regex("\\s+"), " ").trim()
        } else {
            val piece = context.firstOrNull { it.kind != "heading" } ?: context.firstOrNull() ?: return "Nothing was shown."
            // A row's name column, else its first code names.
            val names = data.names(piece).indexOfFirst { score(it, "name") > 0 }.takeIf { it >= 0 }?.let { piece.columns.getOrNull(it) }
                ?.let { listOf(it) }
                ?: piece.words.filter { w -> piece.paths.none { w in it.split('/').dropLast(1) } }.take(2)
            val where = piece.files.firstOrNull() ?: piece.folders.firstOrNull()
            val about = piece.columns.lastOrNull()?.takeIf { c -> c.count { it == ' ' } >= 2 }
                ?: piece.text.lineSequence().first().substringAfter(" — ", "").substringAfter(": ", "").ifEmpty { null }
            listOfNotNull(
                listOfNotNull(names.joinToString(", ") { "`$it`" }.ifEmpty { null }, where?.let { "`$it`" }).joinToString(" in ")
                    .ifEmpty { label(piece) },
                about,
            ).joinToString(": ")
        }
        return text.take(max - 1).trimEnd('.', ' ', ',', ':') + "."
    }

    // The diagram asked about, its labels quoted where Mermaid needs quotes, and what was changed.
    private fun mermaid(): String {
        val lines = user.lines()
        val start = lines.indexOfFirst { DIAGRAM.containsMatchIn(it.trim()) }.takeIf { it >= 0 } ?: return prose(data.pieces.take(1), 300)
        val diagram = lines.drop(start).takeWhile { it.isNotBlank() }
        var quoted = 0
        val fixed = diagram.map { line ->
            LABEL.replace(line) { m ->
                val (open, inner, close) = m.destructured
                if (inner.startsWith("\"") || inner.none { it in "():;\"<>" }) m.value
                else { quoted++; "$open\"${inner.replace("\"", "#quot;")}\"$close" }
            }
        }
        return (fixed + "%% fixed: ${if (quoted > 0) "quoted $quoted labels" else "nothing the syntax needed"}").joinToString("\n")
    }

    companion object {
        val WORDS = setOf(Fill.LABEL, Fill.PROSE)
        val PLACEHOLDER = Regex("^(\\.\\.\\.|….*|<.*>|)$")
        val DIAGRAM = Regex("^(sequenceDiagram|flowchart|graph|classDiagram|stateDiagram(-v2)?|erDiagram|gantt|pie|journey|gitGraph|mindmap|timeline)\\b")
        // A node's [label] or {label}, or an edge's |label|.
        val LABEL = Regex("(\\[|\\||\\{)([^\\[\\]|{}]+)(\\]|\\||\\})")

        private val IGNORED = setOf("a", "an", "the", "of", "from", "list", "it", "its", "to", "or", "in", "by", "that", "this",
            "one", "and", "for", "with", "as", "is", "how", "many", "go", "goes", "only", "copied", "exactly", "cite")

        /** How many words a column or heading shares with a hint. */
        fun score(name: String, hint: String): Int {
            val stem = { w: String -> w.lowercase().removeSuffix("s").removeSuffix("d").removeSuffix("e") }
            val words = { t: String -> Regex("[A-Za-z]+").findAll(t).map { it.value.lowercase() }.filter { it !in IGNORED }.map(stem).toSet() }
            return (words(name) intersect words(hint)).size
        }

        /** The ids of the example's form: F1 finds F2, F1.S1 finds F2.S3. */
        fun shapeOf(example: String) =
            Regex("(?<![\\w.])" + Regex.escape(example).replace(Regex("\\d+"), "\\\\E\\\\d+\\\\Q") + "(?!\\w|\\.\\w)")
    }
}
