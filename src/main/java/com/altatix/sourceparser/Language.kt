package com.altatix.sourceparser

/**
 * The code map's source languages ([com.altatix.codemap.MapFile.language] ids) that have a grammar.
 * [id] is also the [SyntaxParser] grammar name; [label] is the name shown to people.
 */
enum class Language(val id: String, val label: String) {
    JAVASCRIPT("javascript", "JavaScript"),
    TYPESCRIPT("typescript", "TypeScript"),
    TSX("tsx", "TypeScript (TSX)"),
    VUE("vue", "Vue"),
    SVELTE("svelte", "Svelte"),
    JAVA("java", "Java"),
    KOTLIN("kotlin", "Kotlin"),
    SCALA("scala", "Scala"),
    GROOVY("groovy", "Groovy"),
    PYTHON("python", "Python"),
    GO("go", "Go"),
    RUST("rust", "Rust"),
    SWIFT("swift", "Swift"),
    DART("dart", "Dart"),
    C("c", "C"),
    CPP("cpp", "C++"),
    CSHARP("csharp", "C#"),
    RUBY("ruby", "Ruby"),
    PHP("php", "PHP"),
    LUA("lua", "Lua"),
    BASH("bash", "Shell"),
    HTML("html", "HTML"),
    JSON("json", "JSON"),
    GRAPHQL("graphql", "GraphQL"),
    PROTO("proto", "Protocol Buffers"),
    ;

    companion object {
        /** Other ids the code map gives the same languages. */
        private val OTHER_IDS = mapOf("jsx" to JAVASCRIPT, "c_sharp" to CSHARP, "sh" to BASH, "shell" to BASH)

        fun forId(id: String): Language? = entries.firstOrNull { it.id == id } ?: OTHER_IDS[id]
    }
}
