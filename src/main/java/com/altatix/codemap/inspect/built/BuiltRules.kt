package com.altatix.codemap.inspect.built

/** The built-in topic rules, grouped by area. */
object BuiltRules {

    private val JS = setOf("typescript", "tsx", "javascript", "vue", "svelte")

    val ALL: List<BuiltRule> =
        listOf(
            // ---- Patterns ----
            BuiltRule(
                "singleton",
                langs = setOf("kotlin", "scala"),
                declKeywords = setOf("object")
            ),
            BuiltRule("factory", names = listOf("Factory"), funcNames = setOf("create", "newInstance", "getInstance")),
            BuiltRule("builder", names = listOf("Builder")),
            BuiltRule("decorator", names = listOf("Decorator", "Wrapper")),
            BuiltRule("adapter", names = listOf("Adapter")),
            BuiltRule("strategy", names = listOf("Strategy", "Policy")),
            BuiltRule(
                "observer",
                names = listOf("Listener", "Observer", "Subscriber"),
                idents = setOf(
                    "addListener", "addEventListener", "subscribe",
                    "SharedFlow", "MutableSharedFlow", "StateFlow", "MutableStateFlow"
                )
            ),
            BuiltRule("state-machine", names = listOf("StateMachine")),
            BuiltRule("repository", names = listOf("Repository", "Dao")),
            // ---- Algorithms ----
            BuiltRule("graph-search", imports = listOf("org.jgrapht"), idents = setOf("BFSShortestPath", "DijkstraShortestPath", "topologicalSort", "ArrayDeque")),
            BuiltRule("hashing", idents = setOf("MessageDigest", "sha256", "createHash", "hashlib")),
            // ---- AI ----
            BuiltRule(
                "prompt-building",
                imports = listOf("dev.langchain4j.data.message"),
                idents = setOf("SystemMessage", "UserMessage", "systemPrompt", "PromptTemplate")
            ),
            BuiltRule(
                "tool-calling",
                idents = setOf("ToolSpecification", "ToolExecutionRequest", "toolSpecifications", "tool_calls", "tool_use", "functionCall")
            ),
            BuiltRule(
                "streaming-responses",
                idents = setOf("StreamingChatModel", "StreamingChatResponseHandler", "EventSource", "onPartialResponse", "respondTextWriter")
            ),
            BuiltRule("embeddings", idents = setOf("EmbeddingModel", "embeddings", "cosineSimilarity")),
            // ---- Data ----
            BuiltRule("sql-orm", imports = listOf("org.jetbrains.exposed", "jakarta.persistence", "javax.persistence", "org.hibernate", "sqlalchemy", "typeorm", "prisma", "gorm.io")),
            BuiltRule("transactions", idents = setOf("transaction", "newSuspendedTransaction", "Transactional", "beginTransaction")),
            BuiltRule("migrations", imports = listOf("org.flywaydb", "liquibase", "alembic"), idents = setOf("Flyway", "SchemaUtils")),
            BuiltRule(
                "caching",
                names = listOf("Cache"),
                idents = setOf("getOrPut", "computeIfAbsent", "LruCache", "Caffeine", "lru_cache")
            ),
            BuiltRule(
                "serialization",
                imports = listOf("com.fasterxml.jackson", "tools.jackson", "kotlinx.serialization", "com.google.gson"),
                idents = setOf("ObjectMapper", "JsonMapper", "Serializable", "readValue", "writeValueAsString")
            ),
            // ---- Concurrency ----
            BuiltRule("structured-concurrency", langs = setOf("kotlin"), imports = listOf("kotlinx.coroutines"), idents = setOf("withContext", "coroutineScope", "supervisorScope", "runInterruptible")),
            BuiltRule("retry-backoff", names = listOf("Retry", "Backoff"), idents = setOf("maxRetries", "retryCount", "backoff", "retryWithBackoff", "exponentialBackoff")),
            BuiltRule("idempotency", idents = setOf("idempotencyKey", "idempotent", "IdempotencyKey")),
            BuiltRule("rate-limiting", names = listOf("RateLimiter", "Throttle"), idents = setOf("rateLimit", "RateLimiter", "throttle", "debounce")),
            BuiltRule("queues", imports = listOf("kotlinx.coroutines.channels"), idents = setOf("Channel", "BlockingQueue", "LinkedBlockingQueue", "enqueue", "dequeue")),
            BuiltRule("locks", imports = listOf("kotlinx.coroutines.sync", "java.util.concurrent.locks"), idents = setOf("Mutex", "withLock", "ReentrantLock", "Semaphore", "synchronized", "AtomicReference")),
            BuiltRule("timeouts", idents = setOf("withTimeout", "withTimeoutOrNull", "setTimeout", "AbortController", "connectTimeout", "readTimeout")),
            // ---- Web ----
            BuiltRule(
                "routes",
                imports = listOf("io.ktor.server.routing", "org.springframework.web.bind.annotation", "express", "fastapi", "flask"),
                idents = setOf("routing", "GetMapping", "PostMapping", "RequestMapping")
            ),
            BuiltRule("auth", imports = listOf("io.ktor.server.auth", "org.springframework.security"), idents = setOf("authenticate", "Authorization", "JWT")),
            BuiltRule("websockets", imports = listOf("io.ktor.server.websocket", "io.ktor.websocket"), idents = setOf("webSocket", "WebSocket", "WebSocketSession")),
            BuiltRule("error-mapping", imports = listOf("io.ktor.server.plugins.statuspages"), idents = setOf("StatusPages", "ExceptionHandler", "ControllerAdvice")),
            // ---- UI ----
            BuiltRule("ui-state", langs = JS, idents = setOf("useState", "useReducer", "useSyncExternalStore")),
            BuiltRule("ui-effects", langs = JS, idents = setOf("useEffect", "useLayoutEffect")),
            // ---- Testing ----
            BuiltRule(
                "unit-tests",
                imports = listOf("org.junit", "kotlin.test", "assertk", "node:test", "pytest", "unittest", "testing")
            ),
        )
}
