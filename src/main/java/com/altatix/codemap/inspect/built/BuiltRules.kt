/*
 * Holds the fixed catalogue of built-in topic rules as one read-only list, built once when the
 * object is first used. Each entry is a BuiltRule whose first argument is the topic name, followed
 * by named arguments that narrow or describe it: a language set, declaration kinds, declared-name
 * fragments, exact declared names, import prefixes and identifier sets. Entries leave out any
 * argument they do not use and fall back to BuiltRule's own defaults. The comment banners group
 * the entries by area (patterns, algorithms, AI, data, concurrency, web, UI, testing), and the
 * list keeps that declaration order. The private JS language set is defined first so the UI
 * entries can share it.
 */
package com.altatix.codemap.inspect.built

/** The built-in topic rules, grouped by area. */
object BuiltRules {

    /**
     * Shared language set for the two UI rules, ui-state and ui-effects, so both cover the same
     * five front-end language names. Because it is private, no other code can change which
     * languages those rules use. It must be declared before ALL, since Kotlin initialises an
     * object's properties in order and ALL reads it.
     */
    private val JS = setOf("typescript", "tsx", "javascript", "vue", "svelte")

    /**
     * Holds 34 entries, and each topic name appears only once. Most entries supply a single kind
     * of signal, such as unit-tests with only import prefixes or hashing with only identifiers.
     * Others combine several; for example, observer lists declared fragments such as Listener
     * together with identifiers such as subscribe and MutableStateFlow. Only singleton passes
     * kinds, and only factory passes declaredNames. Three other rules pass languages:
     * structured-concurrency is limited to kotlin, and ui-state and ui-effects use the JS set. The
     * trailing comma after the last entry is legal Kotlin, so new rules can be appended without
     * editing the line above.
     */
    val ALL: List<BuiltRule> =
        listOf(
            // ---- Patterns ----
            BuiltRule(
                "singleton",
                languages = setOf("kotlin", "scala"),
                kinds = setOf("object")
            ),
            BuiltRule("factory", declared = listOf("Factory"), declaredNames = setOf("create", "newInstance", "getInstance")),
            BuiltRule("builder", declared = listOf("Builder")),
            BuiltRule("decorator", declared = listOf("Decorator", "Wrapper")),
            BuiltRule("adapter", declared = listOf("Adapter")),
            BuiltRule("strategy", declared = listOf("Strategy", "Policy")),
            BuiltRule(
                "observer",
                declared = listOf("Listener", "Observer", "Subscriber"),
                identifiers = setOf(
                    "addListener", "addEventListener", "subscribe",
                    "SharedFlow", "MutableSharedFlow", "StateFlow", "MutableStateFlow"
                )
            ),
            BuiltRule("state-machine", declared = listOf("StateMachine")),
            BuiltRule("repository", declared = listOf("Repository", "Dao")),
            // ---- Algorithms ----
            BuiltRule("graph-search", imports = listOf("org.jgrapht"), identifiers = setOf("BFSShortestPath", "DijkstraShortestPath", "topologicalSort", "ArrayDeque")),
            BuiltRule("hashing", identifiers = setOf("MessageDigest", "sha256", "createHash", "hashlib")),
            // ---- AI ----
            BuiltRule(
                "prompt-building",
                imports = listOf("dev.langchain4j.data.message"),
                identifiers = setOf("SystemMessage", "UserMessage", "systemPrompt", "PromptTemplate")
            ),
            BuiltRule(
                "tool-calling",
                identifiers = setOf("ToolSpecification", "ToolExecutionRequest", "toolSpecifications", "tool_calls", "tool_use", "functionCall")
            ),
            BuiltRule(
                "streaming-responses",
                identifiers = setOf("StreamingChatModel", "StreamingChatResponseHandler", "EventSource", "onPartialResponse", "respondTextWriter")
            ),
            BuiltRule("embeddings", identifiers = setOf("EmbeddingModel", "embeddings", "cosineSimilarity")),
            // ---- Data ----
            BuiltRule("sql-orm", imports = listOf("org.jetbrains.exposed", "jakarta.persistence", "javax.persistence", "org.hibernate", "sqlalchemy", "typeorm", "prisma", "gorm.io")),
            BuiltRule("transactions", identifiers = setOf("transaction", "newSuspendedTransaction", "Transactional", "beginTransaction")),
            BuiltRule("migrations", imports = listOf("org.flywaydb", "liquibase", "alembic"), identifiers = setOf("Flyway", "SchemaUtils")),
            BuiltRule(
                "caching",
                declared = listOf("Cache"),
                identifiers = setOf("getOrPut", "computeIfAbsent", "LruCache", "Caffeine", "lru_cache")
            ),
            BuiltRule(
                "serialization",
                imports = listOf("com.fasterxml.jackson", "tools.jackson", "kotlinx.serialization", "com.google.gson"),
                identifiers = setOf("ObjectMapper", "JsonMapper", "Serializable", "readValue", "writeValueAsString")
            ),
            // ---- Concurrency ----
            BuiltRule("structured-concurrency", languages = setOf("kotlin"), imports = listOf("kotlinx.coroutines"), identifiers = setOf("withContext", "coroutineScope", "supervisorScope", "runInterruptible")),
            BuiltRule("retry-backoff", declared = listOf("Retry", "Backoff"), identifiers = setOf("maxRetries", "retryCount", "backoff", "retryWithBackoff", "exponentialBackoff")),
            BuiltRule("idempotency", identifiers = setOf("idempotencyKey", "idempotent", "IdempotencyKey")),
            BuiltRule("rate-limiting", declared = listOf("RateLimiter", "Throttle"), identifiers = setOf("rateLimit", "RateLimiter", "throttle", "debounce")),
            BuiltRule("queues", imports = listOf("kotlinx.coroutines.channels"), identifiers = setOf("Channel", "BlockingQueue", "LinkedBlockingQueue", "enqueue", "dequeue")),
            BuiltRule("locks", imports = listOf("kotlinx.coroutines.sync", "java.util.concurrent.locks"), identifiers = setOf("Mutex", "withLock", "ReentrantLock", "Semaphore", "synchronized", "AtomicReference")),
            BuiltRule("timeouts", identifiers = setOf("withTimeout", "withTimeoutOrNull", "setTimeout", "AbortController", "connectTimeout", "readTimeout")),
            // ---- Web ----
            BuiltRule(
                "routes",
                imports = listOf("io.ktor.server.routing", "org.springframework.web.bind.annotation", "express", "fastapi", "flask"),
                identifiers = setOf("routing", "GetMapping", "PostMapping", "RequestMapping")
            ),
            BuiltRule("auth", imports = listOf("io.ktor.server.auth", "org.springframework.security"), identifiers = setOf("authenticate", "Authorization", "JWT")),
            BuiltRule("websockets", imports = listOf("io.ktor.server.websocket", "io.ktor.websocket"), identifiers = setOf("webSocket", "WebSocket", "WebSocketSession")),
            BuiltRule("error-mapping", imports = listOf("io.ktor.server.plugins.statuspages"), identifiers = setOf("StatusPages", "ExceptionHandler", "ControllerAdvice")),
            // ---- UI ----
            BuiltRule("ui-state", languages = JS, identifiers = setOf("useState", "useReducer", "useSyncExternalStore")),
            BuiltRule("ui-effects", languages = JS, identifiers = setOf("useEffect", "useLayoutEffect")),
            // ---- Testing ----
            BuiltRule(
                "unit-tests",
                imports = listOf("org.junit", "kotlin.test", "assertk", "node:test", "pytest", "unittest", "testing")
            ),
        )
}
