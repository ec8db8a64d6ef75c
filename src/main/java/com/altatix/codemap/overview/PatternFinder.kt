package com.altatix.codemap.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPatternEdge
import com.altatix.client.response.OverviewPatternNode
import com.altatix.client.response.TypeLink
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapLink
import com.altatix.codemap.overview.parse.NameRule

/**
 * Reads the shapes of the code into design patterns.
 *
 * Four sources:
 *  - names, because a type called `OrderRepository` is spoken for. Forty
 *    rules each carry the words their members go by.
 *  - architecture, read from the folders, since a `ports/` beside an
 *    `adapters/` names itself well enough.
 *  - the tech stack, which names a few (flux, publish-subscribe, event-driven
 *    architecture, the API gateway) by the technologies the apps use.
 *  - dependency injection, from the frameworks that do it.
 *
 * Every match carries the files behind it as examples.
 */
class PatternFinder(
    internal val map: CodeMap,
    private val typeLinks: List<TypeLink>,
    private val apps: List<OverviewApp>,
) {
    fun find(): List<OverviewPattern> {
        // The types, each kept at the file and line where it appears first.
        val types = HashMap<String, KnowledgeEvidence>()
        // Top-level functions have an empty owner and name no type, so they are skipped along with
        // every file that is not code.
        for (fn in map.functions.values) {
            if (fn.owner.isEmpty() || !code(fn.file)) continue
            val was = types[fn.owner]
            // Only an earlier line in the same file replaces the entry. A type whose members span
            // several files keeps the file the loop reached first, so that file depends on the
            // map's iteration order.
            if (was == null || (fn.startLine < was.startLine && was.file == fn.file)) {
                types[fn.owner] = KnowledgeEvidence(fn.file, fn.startLine, fn.startLine, fn.owner)
            }
        }
        // Types that host only fields and properties never turn up as an owner
        // above, so take them from the link list.
        for (link in typeLinks) {
            // Only the simple name is kept, so `a.b.OrderRepo` and `c.OrderRepo` fall together as
            // one `OrderRepo`.
            val name = link.name.substringAfterLast('.')
            if (name in types || !code(link.to)) continue
            // A lowercase or empty name is taken for a function or value rather than a type.
            if (name.firstOrNull()?.isUpperCase() != true) continue
            types[name] = KnowledgeEvidence(link.to, 1, 1, name)
        }

        val out = mutableListOf<OverviewPattern>()
        for (rule in BY_NAME) {
            // Sorting by name first keeps the order fixed. The later sorts are stable, so ties
            // stay alphabetical.
            val hits = types.filterKeys { rule.name.matches(it) }.toList().sortedBy { it.first }
            // `min` defaults to 2. Rare, telling names need only 1, while loose endings such as
            // `Id` or `Step` need 3 or 4.
            if (hits.size < rule.min) continue
            // The most-called ones are the ones the codebase leans on.
            val examples = hits.sortedByDescending { (_, ev) -> map.files[ev.file]?.fanIn ?: 0 }
                .take(EXAMPLES).map { it.second }
            out += pictured(OverviewPattern(rule.id, rule.title, "design", LINK + rule.id,
                "types named like " + example(rule, hits.map { it.first }), hits.size, examples))
        }

        out += architecture()
        out += injection()
        // A stack pattern whose id was already found by name, architecture or injection is
        // dropped, so for `publish-subscribe` the named types win.
        out += byStack().filterNot { s -> out.any { it.id == s.id } }

        // Kinds sort as text, so "architecture" comes before "design", and the biggest counts lead
        // within each kind.
        return out.sortedWith(compareBy<OverviewPattern> { it.kind }.thenByDescending { it.count })
    }

    /** A file that the map counts as code. */
    private fun code(path: String): Boolean = map.files[path]?.category == "code"

    /** A few of the matching names, quoted. */
    private fun example(rule: ByName, names: List<String>): String {
        return names.sortedBy { it.length }.take(2).joinToString(", ") { "`$it`" }
    }

    /**
     * Picture where the pattern's files sit in the code: the examples, and the
     * code files that lean on them or that they lean on hardest.
     */
    private fun pictured(pattern: OverviewPattern): OverviewPattern {
        val nodes = linkedMapOf<String, OverviewPatternNode>()
        // The example files are never picked again as neighbours.
        val own = pattern.examples.map { it.file }.toSet()
        for (e in pattern.examples) {
            // Two examples in one file make a single node that carries the first example's name.
            nodes.putIfAbsent(e.file, OverviewPatternNode(e.file, e.name ?: e.file.substringAfterLast('/'), "pattern", e.startLine))
        }

        /** The files on one side, the strongest lines kept and no other. */
        fun around(
            links: List<MapLink>,
            end: (MapLink) -> String,
            role: String,
        ) {
            // A call weighs twice a reference. For example, 3 calls and 1 reference score 7, which
            // beats 0 calls and 6 references at 6.
            val picked = links.filter { end(it) !in own && code(end(it)) }
                .sortedByDescending { it.calls * 2 + it.references }.take(NEIGHBOURS)
            for (l in picked) {
                // The first role given to a file stays. Example files keep "pattern", and a file
                // that both uses and is used keeps whichever side found it first.
                nodes.putIfAbsent(end(l), OverviewPatternNode(end(l), end(l).substringAfterLast('/'), role, 1))
            }
        }

        // Each example file adds up to NEIGHBOURS per side. With 3 examples in 3 files that is at
        // most 3 + 12 nodes.
        for (file in own) {
            around(map.incoming[file].orEmpty(), { it.from }, "uses")
            around(map.outgoing[file].orEmpty(), { it.to }, "used")
        }
        // A line between two things, not every line touching either of them.
        val edges = map.fileLinks
            .filter { it.from in nodes && it.to in nodes }
            .map { OverviewPatternEdge(it.from, it.to, it.calls + it.references) }
        // Edges between two neighbours are kept too. Their weight is calls plus references,
        // without the doubling used to pick them.
        return pattern.copy(nodes = nodes.values.toList(), edges = edges)
    }

    // Architecture, read from the folders rather than the names.

    private fun architecture(): List<OverviewPattern> {
        // This counts every folder segment of every code file, lowercased, with the file name
        // dropped. For example, `src/ports/a.kt` and `src/ports/b.kt` give `ports` 2 and `src` 2.
        val dirs = map.files.keys.filter { code(it) }
            .flatMap { it.split('/').dropLast(1) }.map { it.lowercase() }
            .groupingBy { it }.eachCount()
        val out = mutableListOf<OverviewPattern>()

        fun count(vararg names: String) = names.sumOf { dirs[it] ?: 0 }

        /** Code files under a folder called by one of the names. */
        fun files(vararg names: String) = map.files.keys.filter { p ->
            code(p) && p.split('/').dropLast(1).any { it.lowercase() in names }
        }

        fun add(id: String, title: String, signal: String, vararg names: String) {
            // The files are those under any of the names, so both the ports and the adapters
            // folders feed one pattern.
            val found = files(*names)
            val examples = found.sortedByDescending { map.files[it]?.fanIn ?: 0 }
                .take(EXAMPLES).map { KnowledgeEvidence(it, 1, 1, it.substringAfterLast('/')) }
            out += pictured(OverviewPattern(id, title, "architecture", LINK + id, signal, found.size, examples))
        }

        // Both kinds of folder must exist; either one alone is no sign.
        if (count("port", "ports") > 0 && count("adapter", "adapters") > 0) {
            add("hexagonal-architecture", "Hexagonal architecture",
                "folders named `ports` and `adapters`", "port", "ports", "adapter", "adapters")
        }
        if (count("usecase", "usecases", "use-case", "use_case") > 0 && count("domain") > 0) {
            add("clean-architecture", "Clean architecture",
                "folders named `domain` and `usecase`", "usecase", "usecases", "use-case", "use_case", "domain")
        }
        val layered = listOf(setOf("controller", "controllers", "api", "routes"),
                             setOf("service", "services", "manager", "managers"),
                             setOf("repository", "repositories", "dao", "store"))
        // Every layer needs at least one folder of its own.
        if (layered.all { layer -> layer.any { dirs[it]?.let { n -> n > 0 } == true } }) {
            // Every layer's names are passed, so the count covers the files under all three
            // layers.
            add("layered-architecture", "Layered architecture",
                "folders for controllers, services and repositories",
                *layered.flatten().toTypedArray())
        }
        return out.filter { it.count > 0 }
    }

    /** What the platform itself says about the ways it is built. */
    private fun byStack(): List<OverviewPattern> {
        val rules = listOf(
            Triple("flux", "Flux", setOf("redux", "zustand", "pinia", "mobx")),
            Triple("publish-subscribe", "Publish–subscribe", setOf("centrifugo", "socketdotio", "apachekafka", "awssns", "redis")),
            Triple("event-driven-architecture", "Event-driven architecture", setOf("awssqs", "apachekafka", "rabbitmq", "temporal", "awseventbridge", "celery")),
            Triple("microservices-api-gateway", "API gateway", setOf("awsapigateway")),
        )
        // Each app adds at most one entry, its first stack entry in the set. The count is
        // therefore apps, not technologies.
        return rules.mapNotNull { (id, title, ids) ->
            val users = apps.mapNotNull { a -> a.stack.firstOrNull { it.id in ids }?.let { a to it } }
            // Redis on its own proves the codebase talks to redis, which is not
            // the same as a pattern. The broker platforms prove more.
            if (users.isEmpty() || (id == "publish-subscribe" && users.all { it.second.id == "redis" })) return@mapNotNull null
            // A pattern or a principle is a design; a way of being deployed is the shape of the system.
            val kind = if (id.endsWith("architecture") || id.contains("gateway")) "architecture" else "design"
            val tech = users.map { it.second.name }.distinct().joinToString(", ")
            val app = users.map { it.first.name }.distinct().joinToString(", ")
            // The count is the number of apps, and the first EXAMPLES apps point at their stack
            // entry's file and line.
            OverviewPattern(id, title, kind, LINK + id, "$tech in $app", users.size,
                users.take(EXAMPLES).map { (a, t) -> KnowledgeEvidence(t.file, t.line, t.line, "${t.name} in ${a.name}") })
        }
    }

    // Dependency injection is not something that is named, so it is found in
    // the frameworks known for injecting, rather than in types called
    // something-Module.
    private fun injection(): List<OverviewPattern> {
        // Each app counts once, by its first injecting framework.
        val wired = apps.mapNotNull { a -> a.stack.firstOrNull { it.id in INJECTING }?.let { a to it } }
        if (wired.isEmpty()) return emptyList()
        val tech = wired.map { it.second.name }.distinct().joinToString(", ")
        return listOf(OverviewPattern("dependency-injection", "Dependency injection", "design",
            LINK + "dependency-injection",
            "$tech wires the objects", wired.size,
            wired.take(EXAMPLES).map { (a, t) -> KnowledgeEvidence(t.file, t.line, t.line, a.name) }))
    }

    /**
     * `min` is how many matching types it takes before the pattern is reported.
     */
    private data class ByName(
        val id: String, val title: String, val name: NameRule, val min: Int = 2,
    )

    companion object {
        /**
         * Each pattern's id is appended to this to make its link.
         */
        const val LINK = "https://github.com/iluwatar/java-design-patterns/tree/master/"

        private const val EXAMPLES = 3
        private const val NEIGHBOURS = 2

        // How many it takes to name a pattern, rather than to do the job at hand.
        // A class called Observer is not an observer pattern.
        private val BY_NAME = listOf(
            ByName("repository", "Repository", ends("Repository", "Repo")),
            ByName("data-access-object", "Data access object", ends("Dao", "DAO")),
            ByName("service-layer", "Service layer", ends("Service", "Manager")),
            ByName("data-transfer-object", "Data transfer object", ends("Dto", "DTO", "Request", "Response")),
            ByName("data-mapper", "Data mapper", ends("Mapper")),
            ByName("converter", "Converter", ends("Converter", "Transformer")),
            ByName("factory", "Factory", ends("Factory")),
            ByName("builder", "Builder", ends("Builder")),
            ByName("adapter", "Adapter", ends("Adapter")),
            ByName("decorator", "Decorator", ends("Decorator", "Wrapper")),
            ByName("proxy", "Proxy", ends("Proxy")),
            ByName("facade", "Facade", ends("Facade")),
            ByName("strategy", "Strategy", ends("Strategy", "Policy")),
            ByName("observer", "Observer", ends("Listener", "Observer", "Subscriber", "Watcher")),
            ByName("publish-subscribe", "Publish–subscribe", ends("Publisher", "EventBus", "Broker")),
            ByName("command", "Command", ends("Command")),
            ByName("chain-of-responsibility", "Chain of responsibility", ends("Chain", "Handler"), min = 3),
            ByName("intercepting-filter", "Intercepting filter", ends("Interceptor", "Filter", "Middleware")),
            ByName("visitor", "Visitor", ends("Visitor")),
            ByName("state", "State", ends("State", "StateMachine"), min = 3),
            ByName("specification", "Specification", ends("Specification", "Spec", "Criteria")),
            ByName("registry", "Registry", ends("Registry", "Catalog")),
            ByName("object-pool", "Object pool", ends("Pool")),
            ByName("producer-consumer", "Producer–consumer", ends("Producer", "Consumer", "Worker")),
            ByName("pipeline", "Pipeline", ends("Pipeline", "Stage", "Step"), min = 3),
            ByName("caching", "Caching", ends("Cache")),
            ByName("retry", "Retry", ends("Retry", "Retrier", "Backoff"), min = 1),
            ByName("circuit-breaker", "Circuit breaker", ends("CircuitBreaker", "Breaker"), min = 1),
            ByName("throttling", "Throttling", ends("RateLimiter", "Throttler", "Throttle", "Limiter"), min = 1),
            ByName("saga", "Saga", ends("Saga"), min = 1),
            ByName("transactional-outbox", "Transactional outbox", NameRule.holding("Outbox"), min = 1),
            ByName("event-sourcing", "Event sourcing", ends("EventStore", "EventLog"), min = 1),
            ByName("unit-of-work", "Unit of work", ends("UnitOfWork"), min = 1),
            ByName("health-check", "Health check", ends("HealthCheck", "HealthIndicator", "Health"), min = 1),
            ByName("feature-toggle", "Feature toggle", ends("FeatureFlag", "FeatureFlags", "Toggle", "Toggles"), min = 1),
            ByName("gateway", "Gateway", ends("Gateway")),
            ByName("null-object", "Null object", starts("Null", "NoOp", "Noop")),
            ByName("value-object", "Value object", ends("Id", "Money", "Amount", "Email"), min = 4),
            ByName("template-method", "Template method", starts("Abstract", "Base")),
            ByName("page-object", "Page object", ends("Page", "Screen"), min = 3),
        )

        // Names ending in one of the words.
        private fun ends(vararg words: String) = NameRule.ending(*words)

        // Names starting with one of the words followed by a capital letter.
        private fun starts(vararg words: String) =
            NameRule.of(*words.flatMap { w -> ('A'..'Z').map { "$w$it*" } }.toTypedArray())

        /**
         * These are compared against the ids of the apps' stack entries, not against their display
         * names.
         */
        private val INJECTING = setOf("micronaut", "springboot", "quarkus", "nestjs", "angular")
    }
}
