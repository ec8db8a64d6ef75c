/*
 * Classifies a project from the text of one build file into an Archetype, which holds a kind such
 * as server, library, cli or web, a strength flag, a survey label, the line that proves it and
 * whether it is published. Each entry point parses its own format: gradle with the Gradle script
 * parser, maven with the POM reader, node with the JSON mapper, and python and cargo with a TOML
 * mapper. It then walks an ordered chain of checks where the first match returns, so the order of
 * the checks decides which signal wins. Evidence lines come from at, which finds the first line
 * containing a given text. A parse failure yields a weak or kindless result instead of an
 * exception.
 */
package com.altatix.codemap.overview

import com.altatix.client.Json
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.maven.MavenPoms
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Deterministic project-shape detection for the codemap overview.
 *
 * Every answer comes from a named signal in a build file — a Gradle plugin id, an `exports` field, a framework
 * named in `package.json`, Spring Boot in the pom — never from running the project.
 */
internal object Archetypes {
    /** What a build file says about the project shape. */
    data class Archetype(
        val kind: String?,
        val strong: Boolean,
        /** Short, human-readable label for the survey line. */
        val label: String,
        val evidence: KnowledgeEvidence?,
        /** Published for others to depend on. */
        val published: Boolean = false,
    )

    /**
     * Compared with whole lowercased path segments, not substrings: "Docs/Demo/app" splits into
     * docs, demo and app, and demo matches, while "demo-site" matches nothing.
     */
    private val EXAMPLE_DIRS = setOf(
        "example",
        "examples",
        "_examples",
        "sample",
        "samples",
        "template",
        "templates",
        "demo",
        "demos",
        "starter",
        "starters",
        "fixtures",
    )

    /**
     * Used twice in node: a web dependency plus a run or build script makes a web app, and its
     * absence lets a Playwright or Cypress package count as a test suite.
     */
    private val WEB =
        setOf("react", "next", "vue", "svelte", "@sveltejs/kit", "@angular/core", "astro", "solid-js", "preact", "nuxt", "@remix-run/react", "@tanstack/react-start")
    private val DOCS = setOf("@docusaurus/core", "vitepress", "nextra", "@astrojs/starlight", "mintlify", "vuepress")
    /**
     * Counts only together with a dev, start, serve or preview script, or a start script.
     */
    private val SERVER = setOf("express", "fastify", "@nestjs/core", "koa", "hono", "@hapi/hapi", "@trpc/server")
    /**
     * Matched by exact name; the first match in the order of deps wins and its name goes into the
     * label.
     */
    private val PY_SERVER = setOf("fastapi", "django", "flask", "starlette", "aiohttp", "sanic", "litestar")
    /**
     * Matched by prefix, so "langchain-community" counts through "langchain".
     */
    private val PY_AGENT =
        setOf("livekit-agents", "livekit", "langchain", "langgraph", "openai", "anthropic", "crewai", "autogen")

    /** True when any path segment of [dir] is an example, sample, template, demo or starter directory. */
    fun isExample(dir: String): Boolean = dir.lowercase().split('/').any { it in EXAMPLE_DIRS }

    /**
     * Like EXAMPLE_DIRS, these match only whole lowercased path segments.
     */
    private val TEST_DIRS =
        setOf(
            "test",
            "tests",
            "__tests__",
            "__fixtures__",
            "__mocks__",
            "e2e",
            "e2e-tests",
            "integration-tests",
            "integration-test",
            "test-fixtures",
            "fixtures",
            "testdata",
            "test-data",
        )

    /** True when any path segment of [dir] is a test or test-data directory. */
    fun isTest(dir: String): Boolean = dir.lowercase().split('/').any { it in TEST_DIRS }

    /**
     * Plain substring search over lines; evidence spans a single 1-based line. A needle first
     * found on the third line gives index 2, so start and end are both 3. Returns null when no
     * line contains the needle.
     */
    private fun at(
        file: String,
        text: String,
        needle: String,
    ): KnowledgeEvidence? {
        val index = text.lines().indexOfFirst { needle in it }
        return if (index < 0) {
            null
        } else {
            KnowledgeEvidence(file, index + 1, index + 1, needle)
        }
    }

    // ---- Gradle ----

    private val GRADLE_PUBLISHING =
        arrayOf("maven-publish", "com.vanniktech.maven.publish", "com.gradle.plugin-publish", "signing")

    fun gradle(
        file: String,
        text: String,
        aliases: Map<String, String> = emptyMap(),
        /** Plugins applied from other files, each paired with the file that declares it. */
        inherited: List<Pair<String, GradlePlugin>> = emptyList(),
    ): Archetype {
        // The script is parsed once; applied then tries each id in the order given, first as a
        // plugin of this script (resolved through aliases), then among inherited plugins, whose
        // alias ids are looked up in aliases before comparing. Inherited evidence points at the
        // declaring file.
        val script = GradleScripts.parse(file, text)
        fun applied(vararg ids: String): KnowledgeEvidence? =
            ids.firstNotNullOfOrNull { id ->
                script.plugin(id, aliases)?.let { KnowledgeEvidence(file, it.line, it.line, id) }
                    ?: inherited.firstOrNull { (_, p) -> (if (p.alias) aliases[p.id] else p.id) == id }
                        ?.let { (owner, p) -> KnowledgeEvidence(owner, p.line, p.line, id) }
            }

        // First match wins, so a build applying both "application" and "maven-publish" is an
        // application, not a published library.
        applied("com.android.application")?.let { return gradleApp("mobile", "Android application", it) }
        // script.desktop and script.mainClass serve as line numbers for the evidence.
        script.desktop?.let {
            return gradleApp("desktop", "Compose desktop application", KnowledgeEvidence(file, it, it, "compose.desktop"))
        }
        applied("io.micronaut.application")?.let { return gradleApp("server", "Micronaut application", it) }
        applied("org.springframework.boot")?.let { return gradleApp("server", "Spring Boot application", it) }
        applied("io.ktor.plugin")?.let { return gradleApp("server", "Ktor application", it) }
        // The plain "application" plugin is given the server kind.
        applied("application")?.let { return gradleApp("server", "application", it) }
        // Any publishing plugin, "signing" included, makes a published library.
        applied(*GRADLE_PUBLISHING)?.let {
            return Archetype("library", true, "Gradle · published library", it, published = true)
        }
        applied(
            "java-library",
            "io.micronaut.library",
            "com.android.library",
            "java-platform",
        )?.let {
            return Archetype("library", true, "Gradle · library", it)
        }
        // A mainClass with none of the plugins above still counts as an application.
        script.mainClass?.let {
            return gradleApp("server", "application", KnowledgeEvidence(file, it, it, "mainClass"))
        }
        // Nothing matched: no kind, weak, no evidence.
        return Archetype(null, false, "Gradle", null)
    }

    private fun gradleApp(
        kind: String,
        label: String,
        evidence: KnowledgeEvidence,
    ): Archetype = Archetype(kind, true, "Gradle · $label", evidence)

    // ---- Maven ----

    fun maven(
        file: String,
        text: String,
    ): Archetype {
        // The lookup resolves only this file's own path and returns null for any other, so the POM
        // is read from text alone. An unreadable POM gives a weak library.
        val pom = MavenPoms { if (it == file) text else null }.pom(file)
            ?: return Archetype("library", false, "Maven", null)
        val artifacts = pom.mentioned.map { it.artifactId }.toSet()
        return when {
            // Checked before the plugins, so a "pom" packaging is an aggregator even when it names
            // the Spring Boot plugin.
            pom.packaging == "pom" -> Archetype(null, true, "Maven · aggregator", at(file, text, "<packaging>"))
            "spring-boot-maven-plugin" in artifacts -> mavenPlugin(file, text, "spring-boot-maven-plugin", "Spring Boot application")
            "micronaut-maven-plugin" in artifacts -> mavenPlugin(file, text, "micronaut-maven-plugin", "Micronaut application")
            "quarkus-maven-plugin" in artifacts -> mavenPlugin(file, text, "quarkus-maven-plugin", "Quarkus application")
            // A main class with no framework plugin is labelled an application but given the cli
            // kind.
            pom.mainClassLine != null -> Archetype("cli", true, "Maven · application", at(file, text, "<mainClass>"))
            // A POM that declares where it ships is a published library; anything else is a plain library.
            listOf("distributionManagement", "scm", "licenses").any { it in pom.sections } ->
                Archetype(
                    "library",
                    true,
                    "Maven · published library",
                    at(file, text, "<artifactId>"),
                    published = true,
                )
            else -> Archetype("library", true, "Maven · library", at(file, text, "<artifactId>"))
        }
    }

    /**
     * Kind defaults to server; evidence is the first line containing the plugin's artifactId.
     */
    private fun mavenPlugin(
        file: String,
        text: String,
        id: String,
        label: String,
        kind: String = "server",
    ): Archetype = Archetype(kind, true, "Maven · $label", at(file, text, id))

    // ---- package.json ----

    fun node(
        file: String,
        text: String,
        dir: String,
    ): Archetype {
        // Invalid JSON gives a weak result with no kind.
        val json = runCatching { Json.mapper.readTree(text) }.getOrNull()
            ?: return Archetype(null, false, "Node", null)
        // Only script names matter; their commands are ignored.
        val scripts = json.get("scripts")?.propertyNames()?.toSet().orEmpty()
        // Dependency names from all three sections, versions ignored.
        val deps =
            listOf("dependencies", "devDependencies", "peerDependencies")
                .flatMap { json.get(it)?.propertyNames()?.toList().orEmpty() }
                .toSet()
        // False both when the field is absent and when it is an explicit JSON null.
        fun has(field: String): Boolean = json.get(field)?.isNull == false
        // A missing "private" field counts as not private.
        val isPrivate = json.get("private")?.asBoolean() ?: false
        // Only the fields that make a package importable count as published.
        val published =
            !isPrivate &&
                (has("main") || has("module") || has("exports") || has("types") || has("typings"))
        // Whoever ships a library tells the world where it ships.
        val forOthers = published && (has("publishConfig") || has("files") || has("repository"))
        val runs = scripts.any { it in setOf("dev", "start", "serve", "preview") }

        // Searches for the quoted field name, so the first line holding that quoted text is used,
        // key or value.
        fun line(field: String) = at(file, text, "\"$field\"")
        fun of(
            kind: String,
            strong: Boolean,
            label: String,
            evidence: KnowledgeEvidence?,
        ) = Archetype(kind, strong, "Node · $label", evidence)
        // Order matters: a workspace root with no run script wins first, and "bin" beats the
        // published-package check.
        return when {
            has("workspaces") && !runs -> Archetype(null, true, "Node · workspace", line("workspaces"))
            has("bin") -> of("cli", true, "command-line tool", line("bin"))
            published -> {
                // first never throws here: published requires one of these same five fields, and
                // exports is preferred when several exist.
                val anchor = listOf("exports", "main", "module", "types", "typings").first(::has)
                // The label says published, but the flag is forOthers, so a package with "main"
                // and no publishConfig, files or repository has published = false.
                Archetype("library", true, "Node · published package", line(anchor), published = forOthers)
            }
            deps.any { it == "expo" || it == "react-native" } ->
                of("mobile", true, "React Native app", line("dependencies"))
            deps.any { it == "electron" || it.startsWith("@tauri-apps/") } ->
                of("desktop", true, "desktop app", line("dependencies"))
            deps.any { it in DOCS } -> of("docs", true, "docs site", line("dependencies"))
            // Weaker than any real framework above, checked after — but before the runnable-build test below,
            // which would call a directory of specs a web app.
            "e2e" in dir.lowercase() ||
                "integration-test" in dir.lowercase() ||
                ((deps.any { it == "@playwright/test" || it == "cypress" }) && deps.none { it in WEB }) ->
                of("tests", true, "test suite", line("devDependencies") ?: line("scripts"))
            // Strong only for private packages: a private React package with a build script is a
            // strong web app, and a public one is a weak web app.
            deps.any { it in WEB } && (runs || "build" in scripts) ->
                of("web", isPrivate, "web app", line("scripts"))
            deps.any { it in SERVER } && (runs || "start" in scripts) ->
                of("server", isPrivate, "server", line("scripts"))
            // Runs but names no known framework: a weak cli guess.
            runs -> of("cli", false, "runnable package", line("scripts"))
            else -> Archetype("library", false, "Node · package", line("name"))
        }
    }

    // ---- pyproject ----

    private val TOML: TomlMapper = TomlMapper.builder().build()

    /**
     * Compared by exact file name with the names passed in inside.
     */
    private val PY_ENTRY =
        setOf("main.py", "app.py", "agent.py", "manage.py", "__main__.py", "wsgi.py", "asgi.py", "server.py", "worker.py")

    fun python(
        file: String,
        text: String,
        deps: List<String>,
        inside: Set<String> = emptySet(),
    ): Archetype {
        // Only .toml files are parsed; for any other file toml stays null and only the dependency
        // checks and the weak fallback can apply, so a list containing fastapi gives a fastapi
        // server.
        val toml = if (file.endsWith(".toml")) runCatching { TOML.readTree(text) }.getOrNull() else null
        val project = toml?.get("project")
        val poetry = toml?.get("tool")?.get("poetry")

        // The first non-empty table wins, project scripts before Poetry scripts; an empty table
        // falls through.
        val scripts =
            listOf(project?.get("scripts"), poetry?.get("scripts")).firstOrNull { it != null && it.isObject && !it.isEmpty }
        if (scripts != null) {
            // Evidence is the first line containing "scripts" anywhere, such as a
            // "[project.scripts]" header.
            return Archetype("cli", true, "Python · command-line tool", at(file, text, "scripts"))
        }
        // A real service's shape is its entrypoint, not whatever client libraries it happens to import.
        val runnable =
            inside.any { it in PY_ENTRY } ||
                inside.any { it == "Dockerfile" || it == "Procfile" }
        // A build-system table is the one condition shared by both package results below.
        val publishable = toml != null && toml.has("build-system")
        if (publishable &&
            listOf(
                project?.get("classifiers"),
                project?.get("urls"),
                poetry?.get("packages"),
                toml?.get("tool")?.get("hatch")?.get("build"),
                toml?.get("tool")?.get("setuptools"),
            ).any { it != null } &&
            !runnable
        ) {
            // A package that also has an entry point, a Dockerfile or a Procfile skips this and is
            // judged by its dependencies first.
            return Archetype(
                "library",
                true,
                "Python · package",
                at(file, text, "[build-system]"),
                published = true,
            )
        }
        // Evidence is null when the dependency name does not appear in this file's text.
        deps.firstOrNull { it in PY_SERVER }?.let {
            return Archetype("server", true, "Python · $it server", at(file, text, it))
        }
        deps.firstOrNull { d -> PY_AGENT.any { d.startsWith(it) } }?.let {
            return Archetype("agent", true, "Python · agent", at(file, text, it))
        }
        // Reached with a build-system but no package markers, or when runnable and no server or
        // agent dependency matched.
        if (publishable) return Archetype("library", true, "Python · package", at(file, text, "[build-system]"))
        return Archetype("cli", false, "Python · scripts", null)
    }

    // ---- Cargo ----

    fun cargo(
        file: String,
        text: String,
        hasMain: Boolean,
    ): Archetype {
        // A parse failure leaves toml null, which gives a library with published = false unless
        // hasMain is true.
        val toml = runCatching { TOML.readTree(text) }.getOrNull()
        // Only a non-empty [[bin]] array counts as declared binaries.
        val bins = toml?.get("bin")?.takeIf { it.isArray && !it.isEmpty }
        if (!hasMain && bins == null) {
            val publish = toml?.get("package")?.get("publish")
            // `publish = false` and `publish = []` both keep a crate off the registry.
            val kept = publish?.isBoolean == true && !publish.asBoolean() || publish?.isArray == true && publish.isEmpty
            return Archetype(
                "library",
                true,
                "Rust · crate",
                at(file, text, "[package]") ?: KnowledgeEvidence(file, 1, 1),
                // A library that stays in the workspace is not published to anyone.
                published = toml?.has("package") == true && !kept,
            )
        }
        // A main source or any [[bin]] entry makes a binary, even if the crate also has a library.
        return Archetype(
            "cli",
            true,
            "Rust · binary",
            at(file, text, if (bins != null) "[[bin]]" else "[package]") ?: KnowledgeEvidence(file, 1, 1),
        )
    }

    /** Console scripts from `[project.scripts]` or `[tool.poetry.scripts]`, as name to target pairs. */
    fun pythonScripts(text: String): List<Pair<String, String>> {
        // Unlike python, the text is parsed without checking the file extension; unreadable TOML
        // gives an empty list.
        val toml = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyList()
        // Project scripts take precedence over Poetry scripts when both exist; an empty table
        // simply yields no pairs.
        val scripts =
            listOf(
                toml.get("project")?.get("scripts"),
                toml.get("tool")?.get("poetry")?.get("scripts"),
            ).firstOrNull { it != null && it.isObject } ?: return emptyList()
        // Each target is taken as its string value, in table order.
        return scripts.properties().map { (name, target) -> name to target.asString() }
    }
}
