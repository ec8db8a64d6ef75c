package com.altatix.codemap.health

/** What a project is written in, and the languages that are treated the same for these signals. */
enum class Ecosystem(val id: String, val languages: Set<String>) {
  TYPESCRIPT("typescript", setOf("typescript", "tsx", "javascript", "jsx", "vue", "svelte")),
  KOTLIN("kotlin", setOf("kotlin")),
  JAVA("java", setOf("java")),
  GO("go", setOf("go")),
  PYTHON("python", setOf("python")),
  SWIFT("swift", setOf("swift", "objc")),
  RUST("rust", setOf("rust")),
  CPP("cpp", setOf("c", "cpp")),
  PHP("php", setOf("php")),
  RUBY("ruby", setOf("ruby")),
  DOTNET("dotnet", setOf("csharp")),
  SCALA("scala", setOf("scala")),
  DART("dart", setOf("dart")),
  LUA("lua", setOf("lua")),

  /** The repository as a whole; no language maps to it. */
  REPOSITORY("repository", emptySet());

  companion object {
    /**
     * Exact, case-sensitive lookup; an unknown language gives null, and REPOSITORY never matches.
     */
    fun of(language: String): Ecosystem? = entries.firstOrNull { language in it.languages }
  }
}
