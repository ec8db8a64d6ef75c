package com.altatix.codemap

/**
 * Turns a file path into a category and an architectural layer - with no source read,
 * just the path. Pure: nothing here touches the filesystem.
 */
object PathRules {

  /** A layer is what a file *does*. */
  data class LayerRule(
    val id: String,
    val name: String,
    val description: String,
    /** Directory segments that put a file in this layer (matched anywhere, nearest wins). */
    val segments: Set<String>,
    /** Filename suffixes that put a file in this layer, matched on the extension-less stem. */
    val suffixes: List<String>,
  )

  /**
   * Suffixes are checked first, on purpose:
   * a `UserService` inside `api/` is service or controller logic, not an API endpoint.
   * Directory segments are only the fallback, read nearest-first - so
   * `internal/pkg/user/handler/` is an api because of `handler`, not because of `internal`.
   */
  val LAYERS: List<LayerRule> = listOf(
    LayerRule(
      id = "api", name = "API",
      description = "HTTP endpoints, routes, controllers and request handlers.",
      segments = setOf(
        "controller", "route", "router", "handler", "endpoint",
        "api", "rest", "graphql", "web",
      ),
      suffixes = listOf(
        "Controller", "Handler", "Route", "Routes", "Router", "Endpoint",
      ),
    ),
    LayerRule(
      id = "middleware", name = "Middleware",
      description = "Code that wraps requests: interceptors, guards and filters.",
      segments = setOf("middleware", "interceptor", "guard", "filter"),
      suffixes = listOf("Middleware", "Interceptor", "Guard", "Filter"),
    ),
    LayerRule(
      id = "service", name = "Service",
      description = "Business logic and application services.",
      segments = setOf("service", "usecase", "use-case", "domain", "business", "manager", "application"),
      suffixes = listOf("Service", "UseCase", "Manager", "Interactor"),
    ),
    LayerRule(
      id = "data", name = "Data",
      description = "Data models, persistence and database access.",
      segments = setOf(
        "model", "entity", "schema", "database", "db",
        "migration", "repository", "repo", "store", "dao", "persistence", "sql",
      ),
      suffixes = listOf("Repository", "Repo", "Dao", "Entity", "Table", "Tables", "Schema", "Store", "Migration"),
    ),
    LayerRule(
      id = "ui", name = "UI",
      description = "User interface: components, views, pages and screens.",
      segments = setOf("component", "view", "page", "screen", "layout", "widget", "ui", "frontend"),
      suffixes = listOf("View", "Page", "Screen", "Component", "Panel", "Dialog", "Widget"),
    ),
    LayerRule(
      id = "external", name = "External",
      description = "Clients, adapters and integrations with other systems.",
      segments = setOf("client", "integration", "adapter", "gateway", "provider", "sdk", "external", "vendor"),
      suffixes = listOf("Client", "Adapter", "Gateway", "Provider"),
    ),
    LayerRule(
      id = "background", name = "Background",
      description = "Workers, jobs, queues and scheduled tasks.",
      segments = setOf("worker", "job", "queue", "cron", "consumer", "scheduler", "task", "background"),
      suffixes = listOf("Worker", "Job", "Consumer", "Scheduler", "Listener"),
    ),
    LayerRule(
      id = "core", name = "Core",
      description = "Code that no path rule places: often the heart of the project.",
      segments = emptySet(),
      suffixes = emptyList(),
    ),
    LayerRule(
      id = "utility", name = "Utility",
      description = "Shared helpers and small libraries.",
      segments = setOf("util", "helper", "lib", "common", "shared", "support", "tool", "internal"),
      suffixes = listOf("Util", "Utils", "Helper", "Helpers", "Extensions"),
    ),
    LayerRule(
      id = "config", name = "Configuration",
      description = "Settings, environment and build configuration.",
      segments = setOf("config", "configuration", "setting", "env"),
      suffixes = listOf("Config", "Configuration", "Settings", "Properties"),
    ),
    LayerRule(
      id = "infra", name = "Infrastructure",
      description = "Deployment, containers, CI and cloud resources.",
      segments = setOf("terraform", "helm", "k8s", "kubernetes", "deploy", "docker", ".github", "infra", "infrastructure"),
      suffixes = emptyList(),
    ),
    LayerRule(
      id = "docs", name = "Documentation",
      description = "READMEs, guides and design notes.",
      segments = setOf("docs", "doc"),
      suffixes = emptyList(),
    ),
    LayerRule(
      id = "test", name = "Test",
      description = "Tests and test fixtures.",
      segments = setOf("test", "tests", "spec", "__tests__", "testfixtures", "e2e"),
      suffixes = emptyList(),
    ),
  )

  /**
   * With duplicate ids, the later rule would win here.
   */
  private val BY_ID = LAYERS.associateBy { it.id }

  /**
   * Unknown ids give null.
   */
  fun layer(id: String): LayerRule? = BY_ID[id]

  /** Build/config files that name the root of a module. */
  val BUILD_FILES: Set<String> = setOf(
    "build.gradle", "build.gradle.kts", "package.json", "go.mod", "Cargo.toml",
    "pyproject.toml", "setup.py", "pom.xml", "Package.swift", "Gemfile",
    "composer.json", "mix.exs", "build.sbt", "CMakeLists.txt", "deno.json",
  )

  private val TEST_DIRS = setOf(
    "test", "tests", "spec", "specs", "__tests__", "testfixtures",
    "e2e", "androidtest", "testing",
  )

  private val TEST_NAME = Regex("""(Test|Tests|Spec|IT)\.[A-Za-z]+$|[._-](test|spec)\.[A-Za-z]+$|^test_.*\.py$|_test\.(go|py|rb|exs)$""")
  private val DOC_EXT = setOf("md", "mdx", "rst", "adoc", "txt")
  private val DATA_EXT = setOf("sql", "prisma", "graphql", "gql", "proto", "avsc")
  private val INFRA_EXT = setOf("tf", "tfvars", "hcl")
  private val CONFIG_EXT = setOf("yml", "yaml", "json", "toml", "properties", "ini", "conf", "env", "gradle", "kts", "xml", "lock")
  private val INFRA_DIRS = setOf(".github", "helm", "k8s", "kubernetes", "terraform", "deploy", "charts", ".circleci")

  /** Filename stems that mark an entry point. Lower-case. */
  val ENTRY_NAMES: Set<String> = setOf(
    "main", "app", "application", "server", "index", "__main__", "program",
    "manage", "wsgi", "asgi", "cli", "boot", "bootstrap",
  )

  fun category(path: String, indexed: Boolean = true): String {
    val parts = path.split('/')
    val name = parts.last()
    val lowerDirs = parts.dropLast(1).map { it.lowercase() }
    // With no dot the extension is "", which is in none of the sets. `Dockerfile` is caught by
    // name instead.
    val ext = name.substringAfterLast('.', "").lowercase()
    val lowerName = name.lowercase()
    return when {
      // Test checks come first, so a test file in `docs/` or under `deploy/` is still "test".
      // TEST_NAME is case-sensitive: `UserTest.kt`, `UserIT.kt`, `user.spec.ts`, `test_x.py` and
      // `x_test.go` match, `usertest.kt` does not.
      lowerDirs.any { it in TEST_DIRS } || TEST_NAME.containsMatchIn(name) -> "test"
      ext in DOC_EXT -> "doc"
      lowerName.startsWith("dockerfile") || lowerName.startsWith("docker-compose") ||
        lowerName == "jenkinsfile" || ext in INFRA_EXT || lowerDirs.any { it in INFRA_DIRS } -> "infra"
      ext in DATA_EXT -> "data"
      // Build file names match exactly, case included.
      name in BUILD_FILES || name == "settings.gradle" || name == "settings.gradle.kts" -> "config"
      // For indexed files, a config extension is never consulted. An indexed `.json` outside
      // BUILD_FILES is "code".
      indexed -> "code"
      ext in CONFIG_EXT -> "config"
      else -> "other"
    }
  }

  /** What this file does. Only code gets a real layer; other categories name themselves. */
  fun layerOf(path: String, category: String): String {
    // "code" and "other" fall through to the path rules.
    when (category) {
      "test" -> return "test"
      "doc" -> return "docs"
      "infra" -> return "infra"
      "data" -> return "data"
      "config" -> return "config"
    }
    val name = path.substringAfterLast('/')
    // The stem stops at the first dot, so `user.service.ts` yields `user`, never matches a suffix
    // and is placed by its directories.
    val stem = name.substringBefore('.')
    // Suffixes are unambiguous: `UserService` in a directory called `api` is still a service.
    LAYERS.firstOrNull { rule ->
      rule.suffixes.any { stem.endsWith(it) && stem.length > it.length }
    }?.let { return it.id }
    // Otherwise read the directories nearest the file first - the deepest folder names the layer.
    val dirs = path.lowercase().split('/').dropLast(1).asReversed()
    for (dir in dirs) {
      LAYERS.firstOrNull { rule ->
        rule.segments.any { dir == it || dir == "${it}s" || dir == "${it}es" }
      }?.let { return it.id }
    }
    return "core"
  }

  /**
   * Which directories name a module. Ecosystem-agnostic: a directory qualifies if a known
   * build file (or a `.csproj`) sits straight inside it. The top level ("") is always included.
   */
  fun moduleDirs(files: Collection<String>): List<String> {
    // The sorted set removes duplicates, and a top-level build file becomes the "" root.
    val roots = files.asSequence()
      .filter { it.substringAfterLast('/') in BUILD_FILES || it.endsWith(".csproj") }
      // Fixtures and vendored copies carry their own build files; they are not modules you own.
      .filter { !it.contains("node_modules/") && !it.contains("/fixtures/") && !it.contains("/testdata/") }
      .map { if ('/' in it) it.substringBeforeLast('/') else "" }
      .toSortedSet()
    // Only a top-level build file, or none at all, means no real module layout.
    if (roots.none { it.isNotEmpty() }) {
      // No module layout at all - the top-level directories stand in as modules.
      return files.filter { '/' in it }.map { it.substringBefore('/') }.toSortedSet().plus("")
        .toList()
    }
    return roots.plus("").toList()
  }

  /** The module a file belongs to: its nearest enclosing root directory, or "" at top-level. */
  fun moduleOf(path: String, dirs: Collection<String>): String {
    // A Set is reused for its fast lookups; any other collection is copied once per call.
    val known = dirs as? Set<String> ?: dirs.toHashSet()
    var idx = path.lastIndexOf('/')
    // Walks up one directory at a time, nearest first: `a/b/c.kt` tries `a/b`, then `a`. A
    // top-level file (idx -1) or a leading slash never builds an empty dir, and "" is the default.
    while (idx > 0) {
      val dir = path.substring(0, idx)
      if (dir in known) return dir
      idx = path.lastIndexOf('/', idx - 1)
    }
    return ""
  }
}
