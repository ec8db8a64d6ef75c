/*
 * Maps a repository's language id and its declared dependencies to a short list of documentation
 * links. The language lookup reads LANGUAGES directly. Each dependency is scanned against
 * LIBRARIES through library and the private matches check. links combines both results, putting
 * language pages first and dropping repeated URLs. Both tables are built once when the object
 * initializes and are exposed only through read-only Map and List types, so the same inputs always
 * give the same links.
 */
package com.altatix.codemap.inspect.references

/**
 * Curated documentation links. Two deterministic matches only: the repo's own
 * languages and a fixed list of well-known libraries keyed by their package-manager name.
 */
object LearnMore {
    /** Language id to its documentation pages. */
    val LANGUAGES: Map<String, List<LearnLink>> = mapOf(
        "kotlin" to listOf(LearnLink("Kotlin documentation", "Kotlin", "https://kotlinlang.org/docs/home.html")),
        "java" to listOf(LearnLink("Java documentation", "Oracle", "https://docs.oracle.com/en/java/javase/21/")),
        "typescript" to listOf(LearnLink("The TypeScript Handbook", "TypeScript", "https://www.typescriptlang.org/docs/handbook/intro.html")),
        "tsx" to listOf(
            LearnLink("The TypeScript Handbook", "TypeScript", "https://www.typescriptlang.org/docs/handbook/intro.html"),
            LearnLink("JSX in TypeScript", "TypeScript", "https://www.typescriptlang.org/docs/handbook/jsx.html"),
        ),
        "javascript" to listOf(LearnLink("JavaScript guide", "MDN", "https://developer.mozilla.org/en-US/docs/Web/JavaScript/Guide")),
        "python" to listOf(LearnLink("Python documentation", "Python", "https://docs.python.org/3/")),
        "go" to listOf(
            LearnLink("Go documentation", "Go", "https://go.dev/doc/"),
            LearnLink("Effective Go", "Go", "https://go.dev/doc/effective_go"),
        ),
        "rust" to listOf(LearnLink("The Rust Programming Language", "Rust", "https://doc.rust-lang.org/book/")),
        "swift" to listOf(LearnLink("The Swift Programming Language", "Swift", "https://docs.swift.org/swift-book/documentation/the-swift-programming-language/")),
        "ruby" to listOf(LearnLink("Ruby documentation", "Ruby", "https://www.ruby-lang.org/en/documentation/")),
        "csharp" to listOf(LearnLink("C# documentation", "Microsoft Learn", "https://learn.microsoft.com/en-us/dotnet/csharp/")),
        "scala" to listOf(LearnLink("Scala documentation", "Scala", "https://docs.scala-lang.org/")),
        "php" to listOf(LearnLink("PHP manual", "PHP", "https://www.php.net/manual/en/")),
        "dart" to listOf(LearnLink("Dart documentation", "Dart", "https://dart.dev/guides")),
        "html" to listOf(LearnLink("HTML reference", "MDN", "https://developer.mozilla.org/en-US/docs/Web/HTML")),
        "css" to listOf(LearnLink("CSS reference", "MDN", "https://developer.mozilla.org/en-US/docs/Web/CSS")),
        "sql" to listOf(LearnLink("SQL tutorial", "PostgreSQL", "https://www.postgresql.org/docs/current/tutorial-sql.html")),
    )

    /**
     * Well-known libraries as (ecosystem, name or prefix, link). Maven matches by
     * prefix; other ecosystems match by exact name or a prefix ending in `:` or `/`.
     * An unmatched dependency gets no link.
     */
    val LIBRARIES: List<Triple<String, String, LearnLink>> = listOf(
        Triple("maven", "org.jetbrains.kotlinx:kotlinx-coroutines", LearnLink("Coroutines guide", "Kotlin", "https://kotlinlang.org/docs/coroutines-guide.html")),
        Triple("maven", "org.jetbrains.kotlinx:kotlinx-serialization", LearnLink("Serialization guide", "Kotlin", "https://kotlinlang.org/docs/serialization.html")),
        Triple("maven", "io.ktor:", LearnLink("Ktor documentation", "Ktor", "https://ktor.io/docs/welcome.html")),
        Triple("maven", "org.springframework.boot:", LearnLink("Spring Boot reference", "Spring", "https://docs.spring.io/spring-boot/index.html")),
        Triple("maven", "org.springframework", LearnLink("Spring Framework reference", "Spring", "https://docs.spring.io/spring-framework/reference/")),
        Triple("maven", "org.jetbrains.exposed:", LearnLink("Exposed documentation", "JetBrains", "https://www.jetbrains.com/help/exposed/home.html")),
        Triple("maven", "com.fasterxml.jackson", LearnLink("Jackson documentation", "GitHub", "https://github.com/FasterXML/jackson-docs")),
        Triple("maven", "tools.jackson", LearnLink("Jackson documentation", "GitHub", "https://github.com/FasterXML/jackson-docs")),
        Triple("maven", "org.junit", LearnLink("JUnit 5 user guide", "JUnit", "https://junit.org/junit5/docs/current/user-guide/")),
        Triple("maven", "dev.langchain4j:", LearnLink("LangChain4j documentation", "LangChain4j", "https://docs.langchain4j.dev/")),
        Triple("maven", "org.apache.lucene:", LearnLink("Lucene documentation", "Apache", "https://lucene.apache.org/core/documentation.html")),
        Triple("maven", "org.eclipse.jgit:", LearnLink("JGit user guide", "Eclipse", "https://wiki.eclipse.org/JGit/User_Guide")),
        Triple("maven", "org.jgrapht:", LearnLink("JGraphT user guide", "JGraphT", "https://jgrapht.org/guide/UserOverview")),
        Triple("maven", "org.flywaydb:", LearnLink("Flyway documentation", "Redgate", "https://documentation.red-gate.com/fd")),
        Triple("npm", "react-dom", LearnLink("React DOM APIs", "React", "https://react.dev/reference/react-dom")),
        Triple("npm", "react", LearnLink("React reference", "React", "https://react.dev/reference/react")),
        Triple("npm", "@xyflow/react", LearnLink("React Flow guide", "React Flow", "https://reactflow.dev/learn")),
        Triple("npm", "@codemirror/", LearnLink("CodeMirror reference", "CodeMirror", "https://codemirror.net/docs/ref/")),
        Triple("npm", "vite", LearnLink("Vite guide", "Vite", "https://vite.dev/guide/")),
        Triple("npm", "next", LearnLink("Next.js documentation", "Next.js", "https://nextjs.org/docs")),
        Triple("npm", "vue", LearnLink("Vue guide", "Vue", "https://vuejs.org/guide/introduction.html")),
        Triple("npm", "express", LearnLink("Express guide", "Express", "https://expressjs.com/en/guide/routing.html")),
        Triple("npm", "@playwright/test", LearnLink("Playwright documentation", "Playwright", "https://playwright.dev/docs/intro")),
        Triple("npm", "elkjs", LearnLink("ELK layout options", "Eclipse", "https://eclipse.dev/elk/reference.html")),
        Triple("pypi", "django", LearnLink("Django documentation", "Django", "https://docs.djangoproject.com/en/stable/")),
        Triple("pypi", "flask", LearnLink("Flask documentation", "Pallets", "https://flask.palletsprojects.com/")),
        Triple("pypi", "fastapi", LearnLink("FastAPI documentation", "FastAPI", "https://fastapi.tiangolo.com/")),
        Triple("pypi", "requests", LearnLink("Requests documentation", "Read the Docs", "https://requests.readthedocs.io/en/latest/")),
        Triple("pypi", "pytest", LearnLink("pytest documentation", "pytest", "https://docs.pytest.org/en/stable/")),
        Triple("pypi", "numpy", LearnLink("NumPy documentation", "NumPy", "https://numpy.org/doc/stable/")),
        Triple("pypi", "pandas", LearnLink("pandas documentation", "pandas", "https://pandas.pydata.org/docs/")),
        Triple("go", "github.com/gin-gonic/gin", LearnLink("Gin documentation", "Gin", "https://gin-gonic.com/en/docs/")),
        Triple("cargo", "tokio", LearnLink("Tokio tutorial", "Tokio", "https://tokio.rs/tokio/tutorial")),
        Triple("cargo", "serde", LearnLink("Serde guide", "Serde", "https://serde.rs/")),
    )

    /** The documentation pages for a language id, or an empty list for an unknown one. */
    fun language(language: String?): List<LearnLink> = language?.let { LANGUAGES[it] } ?: emptyList()

    /** A curated doc link for a dependency, or null when it is not a listed library. */
    fun library(dep: Dependency): LearnLink? {
        // Entries are checked in list order and the first hit wins, so a narrower entry must sit
        // above a broader one. For example, maven
        // "org.springframework.boot:spring-boot-starter-web" reaches the Spring Boot entry before
        // "org.springframework" could claim it for the general Spring reference.
        for ((eco, prefix, link) in LIBRARIES) {
            // The ecosystem must equal the entry's exactly, so an npm package named "serde" never
            // picks up the cargo Serde link. A dependency whose ecosystem has no entries skips
            // every iteration and falls through to the null below.
            if (eco != dep.ecosystem) continue
            if (matches(eco, prefix, dep.name)) return link
        }
        // Reached when no entry of the dependency's ecosystem accepts its name; links relies on
        // this null to drop the dependency through mapNotNull.
        return null
    }

    /**
     * The language's links followed by a link per listed dependency, deduped by URL
     * in first-seen order.
     */
    fun links(language: String?, libraries: Collection<Dependency>): List<LearnLink> {
        // Language pages come first, then library links in the collection's iteration order. A
        // null or unknown language contributes nothing, and unlisted dependencies vanish through
        // mapNotNull, so a null language with no listed dependencies gives an empty list.
        val ordered = language(language) + libraries.mapNotNull { library(it) }
        // distinctBy keeps the first item per URL. A project depending on both
        // "com.fasterxml.jackson.core:jackson-databind" and "tools.jackson.core:jackson-databind"
        // therefore shows one Jackson link, and several io.ktor artifacts collapse into one Ktor
        // link.
        return ordered.distinctBy { it.url }
    }

    /**
     * Callers pass the entry's own ecosystem, which library has already checked against the
     * dependency's, so this only decides how the name is compared.
     */
    private fun matches(ecosystem: String, prefix: String, name: String): Boolean {
        // Exact equality is the only rule for separator-less non-Maven entries such as npm "react"
        // or pypi "django". So "react" matches itself but not "react-router", and "react-dom" is
        // caught by its own entry rather than as an extension of "react".
        if (name == prefix) return true
        // any Maven entry, or a prefix ending in ':' or '/', also covers names that start with it
        if ((ecosystem == "maven" || prefix.endsWith(":") || prefix.endsWith("/")) && name.startsWith(prefix)) return true
        // For example, npm "nextra" against "next" fails here, because that prefix has no trailing
        // separator and npm is not maven. By contrast, npm "@codemirror/view" against
        // "@codemirror/" succeeds on the prefix rule above.
        return false
    }
}
