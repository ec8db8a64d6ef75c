/*
 * Finds a codebase's HTTP routes, websockets, served gRPC services, queue consumers, scheduled
 * work and commands by matching regexes against each file's text, one line at a time.
 * `ApiScanner.scan` makes one `FileScan` per source, and each one appends to the same three lists.
 * The file extension picks which route readers run, and `others` then looks for the non-HTTP
 * entries. Every route path passes through `join` and `route`, so it gets one leading slash and no
 * trailing one. Entries are made unique by kind, name and file at the end, but endpoints and
 * sockets are not.
 */
package com.altatix.apidoc

/**
 * Finds the ways into server code by reading its source text, each with the file and line it is
 * declared on:
 * - HTTP routes of Spring, JAX-RS, Micronaut, NestJS and Ktor; Express, Koa, Hono, Fastify and hapi;
 *   FastAPI, Flask, Starlette, Sanic, aiohttp and Litestar decorators, Django `urls.py`; Go's
 *   net/http, Gin, Echo, chi, Fiber and gorilla/mux; Laravel;
 * - websockets, the gRPC services a server implements (`rpc-serves`), queue consumers (`job`),
 *   scheduled work (`scheduled`) and command-line commands (`command`).
 */
class ApiScanner {
    /** Everything declared in [sources]. */
    fun scan(sources: List<ApiSource>): ApiScan {
        // These lists are shared by every FileScan, so results come in source order and then line
        // order within a file.
        val endpoints = ArrayList<ApiEndpoint>()
        val sockets = ArrayList<ApiSocket>()
        val entries = ArrayList<ApiEntry>()
        sources.forEach { FileScan(it, endpoints, sockets, entries).scan() }
        // distinctBy keeps the first entry for a kind, name and file, so a consumer named twice in
        // one file is reported only at its first line.
        return ApiScan(endpoints, sockets, entries.distinctBy { Triple(it.kind, it.name, it.source.file) })
    }

    /** Everything declared in the files at [paths], read through [text]; a file that can't be read is skipped. */
    fun scan(paths: List<String>, text: (String) -> String): ApiScan =
        scan(paths.mapNotNull { path -> runCatching { ApiSource(path, text(path)) }.getOrNull() })
}

/** One file's scan, adding what it finds to the scan's lists. */
private class FileScan(
    private val source: ApiSource,
    private val endpoints: MutableList<ApiEndpoint>,
    private val sockets: MutableList<ApiSocket>,
    private val entries: MutableList<ApiEntry>,
) {
    /**
     * Indexes into these lines are zero-based, and `at` and `route` add one to get the line
     * numbers they report.
     */
    private val lines = source.text.lines()
    /**
     * The extension is taken from the last path segment and lowercased, with "" when there is no
     * dot: "src/App.KT" gives "kt" and "Makefile" gives "".
     */
    private val ext = source.path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    private val jvm = ext in JVM
    /**
     * A "x.d.ts" file also has the extension "ts", so this check is what keeps type declaration
     * files out of the JS readers.
     */
    private val js = ext in JS && !source.path.endsWith(".d.ts")

    fun scan() {
        // Only the first matching branch runs, and php, go and py files never reach the annotation
        // reader.
        when {
            // The Ktor DSL reader runs only when the text mentions io.ktor, so a `get("/x") {` in
            // other Kotlin code is not read as a route.
            jvm -> { annotated(if (ext == "kt") "Kotlin" else "Java"); if ("io.ktor" in source.text) ktor() }
            js -> { annotated("NestJS"); calls() }
            ext == "py" -> { decorated(); if (source.path.endsWith("urls.py")) django() }
            ext == "go" -> go()
            ext == "php" -> lines.forEachIndexed { i, line ->
                LARAVEL.find(line)?.let { route(it.groupValues[1].uppercase(), it.groupValues[2], "Laravel", i) }
            }
        }
        // This runs for every file, whatever branch matched, and `others` decides for itself which
        // families it reads ("cs" is read only here).
        others()
    }

    private fun route(method: String, path: String, framework: String, index: Int) {
        // Surrounding spaces and slashes are dropped and one slash is put in front: " users/ "
        // becomes "/users" and "" becomes "/".
        val normal = "/" + path.trim().trim('/')
        // The id holds the path, line, method and path, so two matches on the same line with the
        // same method and path get the same id.
        endpoints += ApiEndpoint("${source.path}:${index + 1}:$method:$normal", method, normal, framework, at(index))
    }

    /**
     * Each piece of evidence covers one line, so its start and end are both the one-based line.
     */
    private fun at(index: Int) = ApiEvidence(source.path, index + 1, index + 1)

    /**
     * Annotated classes and members (Spring, JAX-RS, Micronaut, NestJS): a class's mapping is the
     * prefix of the routes its members declare.
     */
    private fun annotated(language: String) {
        // The prefix lasts until the next class-level block, and a class with no mapping resets it
        // to "".
        var prefix = ""
        var i = 0
        while (i < lines.size) {
            if (!lines[i].trimStart().startsWith("@")) { i++; continue }
            val first = i
            val block = StringBuilder()
            // The block takes in consecutive lines that start with "@", plus any lines that follow
            // while the block still has unclosed parentheses, so a multi-line annotation is read
            // as one space-joined string; i ends on the first line after it.
            while (i < lines.size && (lines[i].trimStart().startsWith("@") || open(block) > 0)) block.append(' ').append(lines[i++].trim())
            // Each pair is an annotation name and its parenthesised arguments (allowing one nested
            // level), or null when it has no parentheses.
            val annotations = ANNOTATION.findAll(block).map { it.groupValues[1] to it.groupValues[2].ifEmpty { null } }.toList()
            // The text after the block's last ')' plus the next line covers a declaration written
            // on the annotation line as well as one on the line below.
            val target = block.toString().substringAfterLast(')') + " " + lines.getOrElse(i) { "" }
            // A block counts as a class mapping only when a class, interface or object follows and
            // none of its annotations is a member route, so a class's @Path sets the prefix for
            // its methods.
            if (CLASS.containsMatchIn(target) && annotations.none { it.first in MEMBER_ROUTES }) {
                prefix = annotations.firstOrNull { it.first in CLASS_ROUTES && it.second != null }?.let { path(it.second) } ?: ""
                // There is no i++ here because i already points past the block.
                continue
            }
            // JAX-RS verbs are all-uppercase names with no arguments, such as @GET; their path
            // comes from a separate @Path.
            val jaxrs = annotations.firstOrNull { it.first in VERBS && it.second == null }
            annotations.forEach { (name, args) ->
                when {
                    // For example, @GetMapping("/x") gives "Get", which becomes GET;
                    // @RequestMapping gives "Request", which is not a verb and so falls through to
                    // the next branch.
                    name.endsWith("Mapping") && name.removeSuffix("Mapping").uppercase() in VERBS ->
                        route(name.removeSuffix("Mapping").uppercase(), join(prefix, path(args)), "Spring", first)
                    // A member @RequestMapping takes its verb from RequestMethod.X in its
                    // arguments, or ANY when there is none.
                    name == "RequestMapping" ->
                        route(REQUEST_METHOD.find(args.orEmpty())?.groupValues?.get(1) ?: "ANY", join(prefix, path(args)), "Spring", first)
                    // Mixed-case verbs like @Get or @Post are NestJS in js files and Micronaut
                    // otherwise; all-uppercase ones are left to the JAX-RS step below.
                    name.uppercase() in VERBS && name != name.uppercase() ->
                        route(name.uppercase(), join(prefix, path(args)), if (language == "NestJS") "NestJS" else "Micronaut", first)
                }
            }
            // For example, class @Path("/users") with member @GET @Path("{id}") gives GET
            // "/users/{id}".
            if (jaxrs != null) route(jaxrs.first, join(prefix, path(annotations.firstOrNull { it.first == "Path" }?.second)), "JAX-RS", first)
        }
    }

    /** Ktor's routing DSL: `route("/x") { get("/y") { … } }`. */
    private fun ktor() {
        // Each stack entry is a route prefix and the brace depth inside its block.
        val stack = ArrayList<Pair<String, Int>>()
        var depth = 0
        lines.forEachIndexed { i, line ->
            KTOR.findAll(line).forEach { m ->
                val at = depth + line.substring(0, m.range.first).count { it == '{' } - line.substring(0, m.range.first).count { it == '}' }
                val prefix = stack.lastOrNull()?.first ?: ""
                when (val verb = m.groupValues[1]) {
                    "route" -> stack += join(prefix, m.groupValues[2]) to at + 1
                    else -> route(verb.uppercase(), join(prefix, m.groupValues[2]), "Ktor", i)
                }
            }
            // Braces are counted even inside strings and comments, so those can shift the depth.
            depth += line.count { it == '{' } - line.count { it == '}' }
            // Blocks whose inner depth is now deeper than the current depth have closed and are
            // popped: after the closing `}` the depth is 0 and ("/api", 1) goes.
            while (stack.isNotEmpty() && stack.last().second > depth) stack.removeAt(stack.size - 1)
        }
    }

    /** Express, Koa, Hono, Fastify and hapi route calls, in files that import one of them. */
    private fun calls() {
        // Key order matters here because the first key the module starts with wins: "@koa/router"
        // comes before "koa", and "koa-router" maps to Koa through "koa"; a file with no listed
        // import gives no routes.
        val framework = JS_IMPORT.find(source.text)?.groupValues?.get(1)?.let { module -> JS_FRAMEWORKS.entries.first { module.startsWith(it.key) }.value }
            ?: return
        lines.forEachIndexed { i, line ->
            JS_ROUTE.findAll(line).forEach { route(it.groupValues[2].uppercase().replace("ALL", "ANY"), it.groupValues[3], framework, i) }
            // This matches a route object written on one line, such as `{ method: 'GET', url: '/x'
            // }`; "*" becomes ANY.
            JS_ROUTE_OBJECT.find(line)?.let { route(it.groupValues[1].uppercase().replace("*", "ANY"), it.groupValues[3], framework, i) }
        }
    }

    /** Python route decorators (`@app.get("/x")`, `@bp.route("/x", methods=[…])`), under a router's `prefix`. */
    private fun decorated() {
        // When a file imports several frameworks, the first in map order that appears as a
        // from/import at the start of a line is used; a file with none gives no routes.
        val framework = PY_FRAMEWORKS.entries.firstOrNull { Regex("""(?m)^\s*(from|import)\s+${it.key}\b""").containsMatchIn(source.text) }?.value ?: return
        // Router prefixes are keyed by variable name and read only from a constructor call on one
        // line: `router = APIRouter(prefix="/items")` followed by `@router.get("/{id}")` gives
        // "/items/{id}".
        val prefixes = PY_ROUTER.findAll(source.text).associate { it.groupValues[1] to (PY_PREFIX.find(it.groupValues[2])?.groupValues?.get(1) ?: "") }
        lines.forEachIndexed { i, line ->
            val m = PY_ROUTE.find(line) ?: return@forEachIndexed
            val (receiver, verb, path) = m.destructured
            val prefix = prefixes[receiver].orEmpty()
            when (verb) {
                "route", "api_route" -> {
                    // Each quoted string in methods=[…] on the rest of the decorator line is
                    // uppercased.
                    val methods = PY_METHODS.find(m.groupValues[4])?.groupValues?.get(1)?.let { QUOTED.findAll(it).map { q -> q.groupValues[1].uppercase() }.toList() }
                    // With no methods list, or an empty one, the route is GET.
                    methods.orEmpty().ifEmpty { listOf("GET") }.forEach { route(it, join(prefix, path), framework, i) }
                }
                else -> route(verb.uppercase(), join(prefix, path), framework, i)
            }
        }
    }

    /** Django's `path("x/", view)` and `re_path(r"^x/$", view)`, leaving out `include(…)` mounts. */
    private fun django() = lines.forEachIndexed { i, line ->
        val m = DJANGO.find(line) ?: return@forEachIndexed
        // Mount lines that call include( are skipped, and regex anchors are removed: r"^users/$"
        // gives "/users".
        if ("include(" !in line) route("ANY", m.groupValues[1].removePrefix("^").removeSuffix("$"), "Django", i)
    }

    /** Go routers, with the prefixes of `Group`/`PathPrefix` sub-routers. */
    private fun go() {
        // net/http comes last in this map, so a file importing both gin and net/http is reported
        // as Gin.
        val framework = GO_FRAMEWORKS.entries.firstOrNull { "\"${it.key}" in source.text }?.value ?: return
        val prefixes = HashMap<String, String>()
        lines.forEachIndexed { i, line ->
            GO_GROUP.find(line)?.let { prefixes[it.groupValues[1]] = join(prefixes[it.groupValues[2]].orEmpty(), it.groupValues[3]) }
            GO_ROUTE.findAll(line).forEach { m ->
                val (receiver, verb, written) = m.destructured
                // && binds before ||, so this skips calls like http.Get (all http calls other than
                // HandleFunc and Handle) and any call on a receiver named client.
                if (receiver == "http" && verb != "HandleFunc" && verb != "Handle" || receiver == "client") return@forEach
                // The written string must be a path starting with "/", or a method followed by a
                // path, such as "GET /items/{id}".
                val pattern = GO_PATTERN.matchEntire(written) ?: return@forEach
                // A method in the pattern wins; after that, HandleFunc and Handle take
                // .Methods("X") from the same line or ANY; Any and All become ANY; every other
                // verb is uppercased, so Get becomes GET.
                val method = when {
                    pattern.groupValues[1].isNotEmpty() -> pattern.groupValues[1]
                    verb == "HandleFunc" || verb == "Handle" -> GO_METHODS.find(line)?.groupValues?.get(1) ?: "ANY"
                    verb == "Any" || verb == "All" -> "ANY"
                    else -> verb.uppercase()
                }
                route(method, join(prefixes[receiver].orEmpty(), pattern.groupValues[2]), framework, i)
            }
        }
    }

    /** Websockets, served gRPC services, queue consumers, scheduled work and commands. */
    private fun others() {
        val family = when {
            jvm -> "jvm"
            js -> "js"
            // php and all other extensions return here, so they get no sockets or entries.
            ext == "py" || ext == "go" || ext == "cs" -> ext
            else -> return
        }
        lines.forEachIndexed { i, line ->
            if (SOCKETS[family]?.any { it.containsMatchIn(line) } == true) sockets += ApiSocket(at(i))
            // The service name is the regex's last group, for example `:
            // GreeterGrpc.GreeterImplBase` gives "Greeter"; the \1 backreference requires both
            // names to match.
            SERVES[family]?.firstNotNullOfOrNull { it.find(line) }?.let { entry("rpc-serves", it.groupValues.last(), null, i) }
            when (family) {
                "jvm" -> {
                    // A listener is named by the first quoted string in its arguments, such as a
                    // topic or queue, and otherwise by the member below it; the annotation name is
                    // its detail.
                    LISTENER.find(line)?.let { entry("job", QUOTED.find(it.groupValues[2])?.groupValues?.get(1) ?: member(i), it.groupValues[1], i) }
                    SCHEDULED.find(line)?.let { entry("scheduled", member(i), schedule(it.groupValues[1]), i) }
                    // A command's name comes from name= or key=, or else from the member below it.
                    JVM_COMMAND.find(line)?.let { entry("command", JVM_COMMAND_NAME.find(it.groupValues[2])?.groupValues?.get(1) ?: member(i), null, i) }
                }
                "js" -> {
                    BULL_WORKER.find(line)?.let { entry("job", it.groupValues[1], "queue", i) }
                    NEST_CRON.find(line)?.let { entry("scheduled", member(i), schedule(it.groupValues[2]), i) }
                    // node-cron jobs are named after the file: "jobs/cleanup.ts" gives "cleanup",
                    // with the cron expression as the detail.
                    NODE_CRON.find(line)?.let { entry("scheduled", source.path.substringAfterLast('/').substringBefore('.'), it.groupValues[1], i) }
                    JS_COMMAND.find(line)?.let { entry("command", it.groupValues[1], null, i) }
                }
                "py" -> {
                    PY_TASK.find(line)?.let { entry("job", member(i), null, i) }
                    PY_SCHEDULED.find(line)?.let { entry("scheduled", member(i), it.groupValues[1].trim(), i) }
                    // The job is named by the function passed first, and the detail is the text
                    // from cron or interval up to the first ")".
                    PY_ADD_JOB.find(line)?.let { entry("scheduled", it.groupValues[1], it.groupValues[2], i) }
                    PY_COMMAND.find(line)?.let { m ->
                        val positional = m.groupValues[1].trim().takeIf { it.startsWith("\"") || it.startsWith("'") }
                        val name = (PY_NAME.find(m.groupValues[1])?.value ?: positional)?.let { QUOTED.find(it)?.groupValues?.get(1) }
                        // name= wins over the positional name; with neither, the function name is
                        // used with underscores turned into hyphens, so sync_all becomes
                        // "sync-all".
                        entry("command", name ?: member(i).replace('_', '-'), null, i)
                    }
                    PY_SUBPARSER.find(line)?.let { entry("command", it.groupValues[1], null, i) }
                }
                "go" -> {
                    GO_CRON.find(line)?.let { entry("scheduled", it.groupValues[2], it.groupValues[1], i) }
                    if (COBRA.containsMatchIn(line)) {
                        (i until minOf(i + 6, lines.size)).firstNotNullOfOrNull { COBRA_USE.find(lines[it]) }?.let { entry("command", it.groupValues[1], null, i) }
                    }
                }
            }
        }
    }

    private fun entry(kind: String, name: String, detail: String?, index: Int) {
        entries += ApiEntry(kind, name, detail, at(index))
    }

    /** The name of the function or method declared below the annotations on line [index]. */
    private fun member(index: Int): String = (index + 1 until minOf(index + 8, lines.size))
        .map { lines[it] }.firstOrNull { !it.trimStart().startsWith("@") && it.isNotBlank() }
        ?.let { MEMBER.find(it)?.groupValues?.get(1) } ?: "line ${index + 1}"

    private companion object {
        val JVM = setOf("java", "kt", "scala", "groovy")
        val JS = setOf("js", "jsx", "mjs", "cjs", "ts", "tsx", "mts", "cts")
        val VERBS = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS")
        /**
         * Member route names stop a block from being read as a class mapping even when a class
         * declaration follows it.
         */
        val MEMBER_ROUTES = setOf("GetMapping", "PostMapping", "PutMapping", "DeleteMapping", "PatchMapping", "Get", "Post", "Put", "Delete", "Patch", "GET", "POST", "PUT", "DELETE", "PATCH")
        val CLASS_ROUTES = setOf("RequestMapping", "Controller", "Path")

        /**
         * Arguments may hold one level of nested parentheses, which is enough for calls like
         * arrayOf("/x").
         */
        val ANNOTATION = Regex("""@(\w+)\s*(\((?:[^()]|\([^()]*\))*\))?""")
        val CLASS = Regex("""\b(class|interface|object)\s+\w+""")
        val REQUEST_METHOD = Regex("""RequestMethod\.(\w+)""")
        val NAMED_PATH = Regex("""\b(value|path|url)\s*[=:]\s*[\[{(]?\s*(?:arrayOf\()?\s*["'`]([^"'`]*)["'`]""")
        /**
         * This reads a string given right after "(", optionally inside [ ], { } or arrayOf(.
         */
        val LEADING_STRING = Regex("""^\(\s*[\[{]?\s*(?:arrayOf\()?\s*["'`]([^"'`]*)["'`]""")
        val QUOTED = Regex("""["'`]([^"'`]*)["'`]""")
        /**
         * This takes the first identifier followed by "(", with optional generics: "def
         * sync_all(x):" gives "sync_all".
         */
        val MEMBER = Regex("""(\w+)\s*(?:<[^>]*>)?\s*\(""")

        /**
         * The path is optional but a "{" must follow, so only DSL blocks match and plain calls do
         * not.
         */
        val KTOR = Regex("""\b(get|post|put|delete|patch|head|options|route)\s*(?:<[^>]*>)?\s*(?:\(\s*"([^"]*)"\s*\))?\s*\{""")

        /**
         * A closing "/" also counts, so imports of subpaths such as "hono/…" match.
         */
        val JS_IMPORT = Regex("""(?:from\s+|require\(\s*)['"](express|fastify|@koa/router|koa-router|koa|hono|@hapi/hapi|restify)['"/]""")
        val JS_FRAMEWORKS = linkedMapOf(
            "express" to "Express", "fastify" to "Fastify", "@koa/router" to "Koa", "koa" to "Koa",
            "hono" to "Hono", "@hapi/hapi" to "hapi", "restify" to "restify",
        )
        val JS_ROUTE = Regex("""\b(\w+)\.(get|post|put|delete|patch|all|head|options)\(\s*['"`](/[^'"`]*)['"`]""")
        val JS_ROUTE_OBJECT = Regex("""method\s*:\s*['"]([\w*]+)['"]\s*,\s*(path|url)\s*:\s*['"](/[^'"]*)['"]""")

        val PY_FRAMEWORKS = linkedMapOf(
            "fastapi" to "FastAPI", "flask" to "Flask", "starlette" to "Starlette", "sanic" to "Sanic",
            "aiohttp" to "aiohttp", "litestar" to "Litestar", "quart" to "Quart",
        )
        /**
         * Only constructors written on one line are seen, and group 2 is their argument text.
         */
        val PY_ROUTER = Regex("""(\w+)\s*=\s*(?:APIRouter|Blueprint)\((.*)\)""")
        val PY_PREFIX = Regex("""\b(?:url_)?prefix\s*=\s*["']([^"']*)["']""")
        /**
         * Group 4 is the rest of the decorator line, where `route` and `api_route` look for
         * methods=.
         */
        val PY_ROUTE = Regex("""^\s*@(\w+)\.(get|post|put|delete|patch|head|options|route|api_route)\(\s*(?:path\s*=\s*)?r?["']([^"']*)["'](.*)$""")
        val PY_METHODS = Regex("""methods\s*=\s*[\[(]([^\])]*)""")
        val DJANGO = Regex("""^\s*(?:path|re_path)\(\s*r?["']([^"']*)["']""")

        val GO_FRAMEWORKS = linkedMapOf(
            "github.com/gin-gonic/gin" to "Gin", "github.com/labstack/echo" to "Echo", "github.com/go-chi/chi" to "chi",
            "github.com/gofiber/fiber" to "Fiber", "github.com/gorilla/mux" to "gorilla/mux", "net/http" to "net/http",
        )
        /**
         * Group 1 is the new variable, group 2 the router it comes from and group 3 the prefix it
         * adds.
         */
        val GO_GROUP = Regex("""(\w+)\s*:?=\s*(\w+)\.(?:Group|PathPrefix)\(\s*"([^"]*)"""")
        val GO_ROUTE = Regex("""\b(\w+)\.(GET|POST|PUT|DELETE|PATCH|HEAD|OPTIONS|Any|Get|Post|Put|Delete|Patch|Head|Options|All|HandleFunc|Handle)\(\s*"([^"]*)"""")
        val GO_PATTERN = Regex("""^(?:(GET|POST|PUT|DELETE|PATCH|HEAD|OPTIONS)\s+)?(/.*)$""")
        val GO_METHODS = Regex("""\.Methods\(\s*"(\w+)"""")

        val LARAVEL = Regex("""Route::(get|post|put|patch|delete|any)\(\s*['"]([^'"]*)['"]""")

        /**
         * There are no socket patterns for "cs", so C# files add only served services.
         */
        val SOCKETS = mapOf(
            "js" to listOf(
                Regex("""new\s+(WebSocketServer|WebSocket\.Server|SocketIOServer)\s*\("""), Regex("""\bio\.on\(\s*['"]connection"""),
                Regex("""@WebSocketGateway\b"""), Regex("""\.ws\(\s*['"`]/"""), Regex("""\bupgradeWebSocket\("""),
            ),
            "py" to listOf(
                Regex("""^\s*@\w+\.websocket\("""), Regex("""\bwebsockets\.serve\("""), Regex("""\b(Async)?(Json)?WebsocketConsumer\b"""),
                Regex("""^\s*@socketio\.on\("""),
            ),
            "jvm" to listOf(
                Regex("""@ServerEndpoint\("""), Regex("""@MessageMapping\("""), Regex("""\b(extends|:)\s*(Text|Binary)WebSocketHandler\b"""),
                Regex("""\bimplements\s+WebSocketHandler\b"""), Regex("""\bwebSocket(Raw)?\s*\(\s*"[^"]*"\s*\)\s*\{"""),
            ),
            "go" to listOf(Regex("""websocket\.Upgrader\s*\{"""), Regex("""\bwebsocket\.Accept\(""")),
        )
        val SERVES = mapOf(
            "jvm" to listOf(Regex("""\b(\w+)Grpc\.\1ImplBase\b"""), Regex("""\b\w+GrpcKt\.(\w+)CoroutineImplBase\b""")),
            "go" to listOf(Regex("""\bUnimplemented(\w+)Server\b"""), Regex("""\bRegister(\w+)Server\(""")),
            "py" to listOf(Regex("""\badd_(\w+)Servicer_to_server\("""), Regex("""\b\w+_pb2_grpc\.(\w+)Servicer\b""")),
            "js" to listOf(Regex("""\.addService\(\s*(?:[\w.]*\.)?(\w+)\.service\b""")),
            "cs" to listOf(Regex(""":\s*(\w+)\.\1Base\b""")),
        )

        val LISTENER = Regex("""@(KafkaListener|RabbitListener|JmsListener|SqsListener)\b\s*(\(.*\))?""")
        val SCHEDULED = Regex("""@Scheduled\s*\((.*)\)""")
        val JVM_COMMAND = Regex("""@(ShellMethod|Command)\b\s*(\(.*\))?""")
        val JVM_COMMAND_NAME = Regex("""\b(?:name|key)\s*=\s*(?:\{\s*)?"([^"]*)"""")
        val BULL_WORKER = Regex("""new\s+Worker\(\s*['"`]([^'"`/.]+)['"`]""")
        val NEST_CRON = Regex("""@(Cron|Interval)\s*\((.*)\)""")
        val NODE_CRON = Regex("""\b(?:cron\.schedule|new\s+CronJob)\(\s*['"`]([^'"`]+)['"`]""")
        val JS_COMMAND = Regex("""\.command\(\s*['"`]([A-Za-z][\w:-]*)""")
        val PY_TASK = Regex("""^\s*@(?:shared_task|\w+\.task|dramatiq\.actor|actor)\b""")
        val PY_SCHEDULED = Regex("""^\s*@\w+\.scheduled_job\((.*)\)""")
        val PY_ADD_JOB = Regex("""\.add_job\(\s*(\w+)\s*,\s*['"]((?:cron|interval)[^)]*)""")
        val PY_COMMAND = Regex("""^\s*@(?:\w+\.)?command\((.*)\)""")
        val PY_NAME = Regex("""\bname\s*=\s*["'][^"']*["']""")
        val PY_SUBPARSER = Regex("""\.add_parser\(\s*['"]([^'"]+)['"]""")
        val GO_CRON = Regex("""\.AddFunc\(\s*"([^"]+)"\s*,\s*([\w.]+)""")
        val COBRA = Regex("""&cobra\.Command\s*\{""")
        val COBRA_USE = Regex("""\bUse:\s*"([^"\s]+)""")

        /** Parentheses opened and not yet closed in [text]. */
        fun open(text: CharSequence): Int = text.count { it == '(' } - text.count { it == ')' }

        /** The path an annotation's arguments name: its `value`/`path`, or a leading string; "" when none. */
        fun path(args: String?): String {
            if (args == null) return ""
            // The leading string is tried first: `("/users")` gives "/users", and `(value = "/u",
            // method = …)` gives "/u".
            return LEADING_STRING.find(args)?.groupValues?.get(1) ?: NAMED_PATH.find(args)?.groupValues?.get(2) ?: ""
        }

        /** A schedule as written: a cron expression, or `every …` for a fixed rate or delay. */
        fun schedule(args: String): String? {
            // A cron="…" argument is returned as written, ahead of any rate or delay.
            Regex("""cron\s*=\s*"([^"]*)"""").find(args)?.let { return it.groupValues[1] }
            // For example, fixedRate = 5000 gives "every 5000 ms".
            Regex("""fixed(?:Rate|Delay)(?:String)?\s*=\s*"?([^",)]+)""").find(args)?.let { return "every ${it.groupValues[1].trim()} ms" }
            // Otherwise this gives the first quoted string, as in @Cron("0 * * * *"), or else the
            // bare arguments such as 5000 from @Interval(5000), or null when they are empty.
            return QUOTED.find(args)?.groupValues?.get(1) ?: args.trim().trim('(', ')').ifEmpty { null }
        }

        /**
         * Spaces and slashes are trimmed from each part and empty parts are dropped: join("/api/",
         * "/x") gives "/api/x", and join("", "") gives "/".
         */
        fun join(prefix: String, path: String): String =
            listOf(prefix, path).map { it.trim().trim('/') }.filter { it.isNotEmpty() }.joinToString("/", prefix = "/")
    }
}
