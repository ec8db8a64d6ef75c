/*
 * Maps topic tags and library imports to curated reference links. TOPICS is a fixed table from tag
 * to links. FEATURES pairs an import prefix, and optionally an identifier, with one link.
 * features() keeps each FEATURES entry that meets two conditions: some import falls under the
 * entry's prefix, as decided by under(), and the entry's identifier is either null or found in
 * identifiers. It then returns those links in FEATURES order, keeping only the first link for each
 * URL. under() accepts an exact match or the prefix followed by '.' or '/', so "react/jsx-runtime"
 * matches "react" but "react-dom" does not, and empty imports yield an empty list.
 */
package com.altatix.codemap.inspect.references

/**
 * Curated "go learn this" links: reference material keyed by topic tag and by library import.
 */
object TopicLinks {

    /** topic tag -> reference links */
    val TOPICS: Map<String, List<LearnLink>> = mapOf(
        // ── Patterns ──────────────────────────────────────────────────────────────
        "singleton"          to listOf(link("Singleton", "Refactoring.Guru", "https://refactoring.guru/design-patterns/singleton"),
                                       link("Object declarations", "Kotlin", "https://kotlinlang.org/docs/object-declarations.html")),
        "factory"            to listOf(link("Factory Method", "Refactoring.Guru", "https://refactoring.guru/design-patterns/factory-method")),
        "builder"            to listOf(link("Builder", "Refactoring.Guru", "https://refactoring.guru/design-patterns/builder")),
        "decorator"          to listOf(link("Decorator", "Refactoring.Guru", "https://refactoring.guru/design-patterns/decorator")),
        "adapter"            to listOf(link("Adapter", "Refactoring.Guru", "https://refactoring.guru/design-patterns/adapter")),
        "strategy"           to listOf(link("Strategy", "Refactoring.Guru", "https://refactoring.guru/design-patterns/strategy")),
        "observer"           to listOf(link("Observer", "Refactoring.Guru", "https://refactoring.guru/design-patterns/observer")),
        "state-machine"      to listOf(link("State", "Refactoring.Guru", "https://refactoring.guru/design-patterns/state"),
                                       link("Sealed classes", "Kotlin", "https://kotlinlang.org/docs/sealed-classes.html")),
        "repository"         to listOf(link("Repository", "Martin Fowler", "https://martinfowler.com/eaaCatalog/repository.html")),
        // ── Algorithms ────────────────────────────────────────────────────────────
        "graph-search"       to listOf(link("Breadth-first search", "Wikipedia", "https://en.wikipedia.org/wiki/Breadth-first_search"),
                                       link("Dijkstra's algorithm", "Wikipedia", "https://en.wikipedia.org/wiki/Dijkstra%27s_algorithm")),
        "sorting"            to listOf(link("Sorting algorithms", "Wikipedia", "https://en.wikipedia.org/wiki/Sorting_algorithm")),
        "dynamic-programming" to listOf(link("Dynamic programming", "Wikipedia", "https://en.wikipedia.org/wiki/Dynamic_programming")),
        "hashing"            to listOf(link("Hash functions", "Wikipedia", "https://en.wikipedia.org/wiki/Hash_function")),
        "diffing"            to listOf(link("The Myers diff algorithm", "James Coglan", "https://blog.jcoglan.com/2017/02/12/the-myers-diff-algorithm-part-1/")),
        "binary-search"      to listOf(link("Binary search", "Wikipedia", "https://en.wikipedia.org/wiki/Binary_search")),
        // ── AI ───────────────────────────────────────────────────────────────────
        "prompt-building"    to listOf(link("Prompt engineering", "Anthropic", "https://docs.anthropic.com/en/docs/build-with-claude/prompt-engineering/overview"),
                                       link("Prompt engineering", "OpenAI", "https://platform.openai.com/docs/guides/prompt-engineering")),
        "tool-calling"       to listOf(link("Tool use", "Anthropic", "https://docs.anthropic.com/en/docs/agents-and-tools/tool-use/overview"),
                                       link("Function calling", "OpenAI", "https://platform.openai.com/docs/guides/function-calling"),
                                       link("Function calling", "Gemini", "https://ai.google.dev/gemini-api/docs/function-calling")),
        "streaming-responses" to listOf(link("Using server-sent events", "MDN", "https://developer.mozilla.org/en-US/docs/Web/API/Server-sent_events/Using_server-sent_events")),
        "rag"                to listOf(link("Retrieval-augmented generation", "Wikipedia", "https://en.wikipedia.org/wiki/Retrieval-augmented_generation")),
        "embeddings"         to listOf(link("Embeddings", "OpenAI", "https://platform.openai.com/docs/guides/embeddings"),
                                       link("Embeddings", "Gemini", "https://ai.google.dev/gemini-api/docs/embeddings")),
        "agent-loop"         to listOf(link("Building effective agents", "Anthropic", "https://www.anthropic.com/engineering/building-effective-agents")),
        "token-budgeting"    to listOf(link("Token counting", "Anthropic", "https://docs.anthropic.com/en/docs/build-with-claude/token-counting")),
        // ── Persistence ──────────────────────────────────────────────────────────
        "sql-orm"            to listOf(link("Object–relational mapping", "Wikipedia", "https://en.wikipedia.org/wiki/Object%E2%80%93relational_mapping")),
        "transactions"       to listOf(link("Transactions", "PostgreSQL", "https://www.postgresql.org/docs/current/tutorial-transactions.html")),
        "migrations"         to listOf(link("Evolutionary database design", "Martin Fowler", "https://martinfowler.com/articles/evodb.html")),
        "caching"            to listOf(link("Caching best practices", "AWS", "https://aws.amazon.com/caching/best-practices/"),
                                       link("Cache replacement policies", "Wikipedia", "https://en.wikipedia.org/wiki/Cache_replacement_policies")),
        "serialization"      to listOf(link("Serialization", "Kotlin", "https://kotlinlang.org/docs/serialization.html")),
        "pagination"         to listOf(link("Paging without OFFSET", "Use The Index, Luke", "https://use-the-index-luke.com/no-offset")),
        "soft-delete"        to listOf(link("Soft deletion probably isn't worth it", "brandur.org", "https://brandur.org/soft-deletion")),
        // ── Resilience ───────────────────────────────────────────────────────────
        "structured-concurrency" to listOf(link("Coroutines basics", "Kotlin", "https://kotlinlang.org/docs/coroutines-basics.html"),
                                           link("Cancellation and timeouts", "Kotlin", "https://kotlinlang.org/docs/cancellation-and-timeouts.html")),
        "retry-backoff"      to listOf(link("Exponential backoff and jitter", "AWS Architecture Blog", "https://aws.amazon.com/blogs/architecture/exponential-backoff-and-jitter/"),
                                       link("Timeouts, retries and backoff with jitter", "Amazon Builders' Library", "https://aws.amazon.com/builders-library/timeouts-retries-and-backoff-with-jitter/")),
        "idempotency"        to listOf(link("Designing robust and predictable APIs with idempotency", "Stripe", "https://stripe.com/blog/idempotency")),
        "rate-limiting"      to listOf(link("Scaling your API with rate limiters", "Stripe", "https://stripe.com/blog/rate-limiters")),
        "queues"             to listOf(link("Avoiding insurmountable queue backlogs", "Amazon Builders' Library", "https://aws.amazon.com/builders-library/avoiding-insurmountable-queue-backlogs/")),
        "durable-execution"  to listOf(link("Workflows", "Temporal", "https://docs.temporal.io/workflows")),
        "locks"              to listOf(link("Shared mutable state and concurrency", "Kotlin", "https://kotlinlang.org/docs/shared-mutable-state-and-concurrency.html"),
                                       link("How to do distributed locking", "Martin Kleppmann", "https://martin.kleppmann.com/2016/02/08/how-to-do-distributed-locking.html")),
        "timeouts"           to listOf(link("Timeouts, retries and backoff with jitter", "Amazon Builders' Library", "https://aws.amazon.com/builders-library/timeouts-retries-and-backoff-with-jitter/"),
                                       link("Cancellation and timeouts", "Kotlin", "https://kotlinlang.org/docs/cancellation-and-timeouts.html")),
        // ── API ──────────────────────────────────────────────────────────────────
        "routes"             to listOf(link("HTTP request methods", "MDN", "https://developer.mozilla.org/en-US/docs/Web/HTTP/Methods")),
        "auth"               to listOf(link("Authentication cheat sheet", "OWASP", "https://cheatsheetseries.owasp.org/cheatsheets/Authentication_Cheat_Sheet.html")),
        "websockets"         to listOf(link("The WebSocket API", "MDN", "https://developer.mozilla.org/en-US/docs/Web/API/WebSockets_API")),
        "validation"         to listOf(link("Input validation cheat sheet", "OWASP", "https://cheatsheetseries.owasp.org/cheatsheets/Input_Validation_Cheat_Sheet.html")),
        "error-mapping"      to listOf(link("Problem Details for HTTP APIs (RFC 9457)", "RFC Editor", "https://www.rfc-editor.org/rfc/rfc9457.html")),
        "secrets"            to listOf(link("Secrets management cheat sheet", "OWASP", "https://cheatsheetseries.owasp.org/cheatsheets/Secrets_Management_Cheat_Sheet.html")),
        "containers"         to listOf(link("Building best practices", "Docker", "https://docs.docker.com/build/building/best-practices/")),
        "iac"                to listOf(link("What is Terraform?", "HashiCorp", "https://developer.hashicorp.com/terraform/intro")),
        // ── UI ───────────────────────────────────────────────────────────────────
        "ui-state"           to listOf(link("Managing state", "React", "https://react.dev/learn/managing-state")),
        "ui-effects"         to listOf(link("You might not need an effect", "React", "https://react.dev/learn/you-might-not-need-an-effect")),
        // ── Testing ──────────────────────────────────────────────────────────────
        "unit-tests"         to listOf(link("The test pyramid", "Martin Fowler", "https://martinfowler.com/bliki/TestPyramid.html")),
        "test-doubles"       to listOf(link("Test double", "Martin Fowler", "https://martinfowler.com/bliki/TestDouble.html")),
    )

    /**
     * Builds a LearnLink from title, site and url passed in that order. Swapping them would put
     * the address where features() reads the URL it uses to drop duplicates. Being a function
     * rather than a property, it can be called from the TOPICS initializer even though it is
     * declared after it. mapOf keeps the last value for a repeated key, so adding a tag already
     * present in TOPICS silently replaces its earlier list. In FEATURES every URL currently
     * differs, so the distinctBy in features() only changes the result once two entries share one.
     */
    private fun link(title: String, site: String, url: String) = LearnLink(title, site, url)

    // (import prefix, optional identifier) -> curated reference link.
    val FEATURES: List<FeatureLink> = listOf(
        FeatureLink("io.ktor.server.websocket", null, link("WebSockets in Ktor Server", "Ktor", "https://ktor.io/docs/server-websockets.html")),
        FeatureLink("io.ktor.server.routing", null, link("Routing", "Ktor", "https://ktor.io/docs/server-routing.html")),
        FeatureLink("io.ktor.server.plugins.statuspages", null, link("Status pages", "Ktor", "https://ktor.io/docs/server-status-pages.html")),
        FeatureLink("org.jetbrains.exposed", "transaction", link("Working with transactions", "Exposed", "https://www.jetbrains.com/help/exposed/transactions.html")),
        FeatureLink("kotlinx.coroutines.flow", null, link("Asynchronous Flow", "Kotlin", "https://kotlinlang.org/docs/flow.html")),
        FeatureLink("kotlinx.coroutines.channels", null, link("Channels", "Kotlin", "https://kotlinlang.org/docs/channels.html")),
        FeatureLink("kotlinx.coroutines.sync", null, link("Shared mutable state and concurrency", "Kotlin", "https://kotlinlang.org/docs/shared-mutable-state-and-concurrency.html")),
        FeatureLink("react", "useEffect", link("useEffect", "React", "https://react.dev/reference/react/useEffect")),
        FeatureLink("react", "useState", link("useState", "React", "https://react.dev/reference/react/useState")),
        FeatureLink("react", "useSyncExternalStore", link("useSyncExternalStore", "React", "https://react.dev/reference/react/useSyncExternalStore")),
        FeatureLink("dev.langchain4j.agent.tool", null, link("Tools (function calling)", "LangChain4j", "https://docs.langchain4j.dev/tutorials/tools")),
        FeatureLink("dev.langchain4j.model.chat", null, link("Chat and language models", "LangChain4j", "https://docs.langchain4j.dev/tutorials/chat-and-language-models")),
        FeatureLink("org.junit", null, link("JUnit 5 user guide", "JUnit", "https://junit.org/junit5/docs/current/user-guide/")),
    )

    /** True if [import] is [prefix] or lies below it, separated by '.' or '/'. */
    fun under(import: String, prefix: String): Boolean =
        import == prefix || import.startsWith("$prefix.") || import.startsWith("$prefix/")

    /** The reference links implied by [imports] (+ their [identifiers]), deduped by URL. */
    fun features(imports: Collection<String>, identifiers: Set<String>): List<LearnLink> =
        FEATURES
            .filter { f -> imports.any { under(it, f.import) } && (f.identifier == null || f.identifier in identifiers) }
            .map { it.link }
            .distinctBy { it.url }

}
