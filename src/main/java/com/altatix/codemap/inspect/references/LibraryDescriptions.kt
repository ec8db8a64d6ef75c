package com.altatix.codemap.inspect.references

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Short descriptions of third-party packages. Unknown packages get nothing.
 *
 * Two sources, in order:
 *  1. the dependency's OWN metadata, when it's installed locally — node_modules `description`,
 *     a Python dist-info `Summary:`, a Cargo package `description`, a pom `<description>`.
 *  2. a small hand-written catalog ([CATALOG]), keyed so `io.ktor:` covers every module of a family.
 */
class LibraryDescriptions(
  private val home: Path,
  private val root: Path?,
) {

  /** Own metadata first, then the catalog. */
  fun of(dep: Dependency): String? = own(dep) ?: catalog(dep)

  /** Read the description out of the installed package's own metadata. Null when it isn't there. */
  fun own(dep: Dependency): String? {
    // A missing file, an I/O error or malformed metadata all mean no own description, so the
    // catalog is consulted.
    val text = runCatching { local(dep) }.getOrNull() ?: return null
    // Multi-line descriptions, common in poms, become one line.
    val clean = text.replace(Regex("\\s+"), " ").trim()
    // Too short, or only marketing: no description.
    if (clean.length < 8 || noise(clean)) return null
    return clean
  }

  /** The hand-written catalog: an exact key, or a key that prefixes the name (maven, or keys ending in `/`). */
  fun catalog(dep: Dependency): String? =
    CATALOG.entries
      .firstOrNull { (prefix) -> dep.name == prefix || (dep.ecosystem == "maven" || prefix.endsWith("/")) && dep.name.startsWith(prefix) }
      ?.value

  private fun local(dep: Dependency): String? = when (dep.ecosystem) {
    "npm" -> {
      val pkg = installed(dep) ?: return null
      Json.mapper.readTree(pkg.readText()).get("description")?.asString()
    }
    "pypi" -> pythonSummary(dep)
    "cargo" -> crate(dep)
    "maven" -> pom(dep)?.let { pomDescription(it) }
    else -> null
  }

  /** The installed package.json, climbing from the manifest's directory up to the root. */
  private fun installed(dep: Dependency): Path? {
    val top = root ?: return null
    // Starts in the manifest's own directory, falling back to the root when the manifest path
    // resolves outside it.
    val start = top.resolve(dep.file).normalize().parent?.takeIf { it.startsWith(top) } ?: top
    // Climbing stops at the root, because the root's parent no longer starts with it.
    return generateSequence(start) { it.parent?.takeIf { p -> p.startsWith(top) } }
      .map { it.resolve("node_modules").resolve(dep.name).resolve("package.json") }
      .firstOrNull(Path::isRegularFile)
  }

  private fun pom(dep: Dependency): Path? {
    // Without a colon, both halves are the whole name.
    val group = dep.name.substringBefore(':')
    val artifact = dep.name.substringAfter(':')
    val gradle = home.resolve(".gradle/caches/modules-2/files-2.1").resolve(group).resolve(artifact)
    // Gradle keys the cache by version but nests it under a hash-named directory.
    val versioned = gradle.takeIf(Path::isDirectory)?.listDirectoryEntries()?.filter(Path::isDirectory).orEmpty()
    // The exact version directory wins; otherwise the greatest directory name by string order.
    val match = versioned.firstOrNull { it.name == dep.version } ?: versioned.maxByOrNull { it.name }
    if (match != null) {
      // Depth 2 reaches version/hash/file.pom; use closes the directory stream.
      val pom = Files.walk(match, 2).use { s -> s.filter { p -> p.name.endsWith(".pom") }.findFirst().orElse(null) }
      if (pom != null) return pom
    }
    // The Maven layout splits the group into directories (`org.jetbrains.kotlinx` becomes
    // `org/jetbrains/kotlinx`), while Gradle keeps it as one dotted directory.
    val m2 = home.resolve(".m2/repository").resolve(group.replace('.', '/')).resolve(artifact)
    val mavenVersions = m2.takeIf(Path::isDirectory)?.listDirectoryEntries()?.filter(Path::isDirectory).orEmpty()
    val mavenMatch = mavenVersions.firstOrNull { it.name == dep.version } ?: mavenVersions.maxByOrNull { it.name }
    return mavenMatch?.listDirectoryEntries("*.pom")?.firstOrNull()
  }

  private fun pomDescription(pom: Path): String? {
    val factory = DocumentBuilderFactory.newInstance().apply {
      // Any pom with a DOCTYPE throws here, and the runCatching in own() turns that into null, so
      // the catalog is consulted instead.
      setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    val doc = factory.newDocumentBuilder().parse(pom.toFile())
    val project = doc.documentElement
    // Only direct children of <project> are read, so a <name> or <description> nested under
    // <build> or <dependencies> is never taken.
    fun own(tag: String) = project.childNodes.let { nodes ->
      (0 until nodes.length).map(nodes::item).firstOrNull { it.nodeName == tag }?.textContent?.trim()
    }
    // A <name> equal to the pom's file name says nothing, so it is dropped.
    return own("description")?.takeIf(String::isNotEmpty) ?: own("name")?.takeIf { it.isNotEmpty() && it != pom.name }
  }

  /** The `Summary:` header of the package's dist-info METADATA in a local venv. */
  private fun pythonSummary(dep: Dependency): String? {
    val base = root ?: return null
    // `zope.interface` and `Zope-Interface` both become `zope_interface`, the form used in
    // dist-info names.
    val wanted = dep.name.lowercase().replace('-', '_').replace('.', '_')
    val libs = listOf(".venv", "venv", "env").map { base.resolve(it).resolve("lib") }
      .filter(Path::isDirectory)
    for (lib in libs) {
      for (py in lib.listDirectoryEntries("python*")) {
        val site = py.resolve("site-packages").takeIf(Path::isDirectory) ?: continue
        // Wheel directories normalise the name to lowercase with underscores, so `Foo-Bar` matches
        // `foo_bar-1.2.dist-info`; the character after the underscore must be a digit, so `foo`
        // does not take `foo_bar-2.0.dist-info`.
        val dist = site.listDirectoryEntries("*.dist-info").firstOrNull {
          val n = it.name.lowercase()
          // The version follows the name: `foo_bar-2.0` is another package than `foo`.
          n.replace('-', '_').startsWith("${wanted}_") && n[wanted.length + 1].isDigit() || n.startsWith("$wanted.")
        } ?: continue
        val metadata = dist.resolve("METADATA").takeIf(Path::isRegularFile) ?: continue
        // The summary is a header, and the body below is the README — stop reading at the first blank line.
        return metadata.readText().lineSequence()
          .takeWhile(String::isNotEmpty)
          .firstOrNull { it.startsWith("Summary:") }
          ?.removePrefix("Summary:")?.trim()
      }
    }
    return null
  }

  private fun crate(dep: Dependency): String? {
    val src = home.resolve(".cargo/registry/src").takeIf(Path::isDirectory) ?: return null
    // Each registry index has its own directory under src, so every index is searched for
    // `name-*`.
    val dirs = src.listDirectoryEntries().flatMap { if (it.isDirectory()) it.listDirectoryEntries("${dep.name}-*") else emptyList() }
    // Another crate can share the name and a dash (`foo-derive-1.0.0`): only a version may follow the name.
    val match = dirs.firstOrNull { it.name == "${dep.name}-${dep.version}" }
      ?: dirs.filter { it.name.removePrefix("${dep.name}-").first().isDigit() }.maxByOrNull { it.name } ?: return null
    // When the chosen directory has no Cargo.toml, the result is null; other candidates are not
    // tried.
    val manifest = match.resolve("Cargo.toml")
    if (!manifest.isRegularFile()) return null
    return TOML.readTree(manifest.readText()).get("package")?.get("description")?.asString()
  }

  /** A few words of "best/fastest/ultimate" is no description at all. */
  private fun noise(text: String) = MARKETING.containsMatchIn(text) && text.length < 40

  /**
   * CATALOG is a linkedMapOf, so it iterates in listed order and catalog() takes the first hit:
   * `org.springframework.boot:` must stay above `org.springframework`, which also prefixes it.
   */
  companion object {
    private val TOML = TomlMapper.builder().build()
    /**
     * Anchored at the start and case-insensitive; noise() applies it only to text shorter than 40
     * characters.
     */
    private val MARKETING = Regex("(?i)^(the )?(best|fastest|ultimate|awesome|blazing)")

    /**
     * Keys: an exact package name, or a `group:` prefix (maven), or a scoped/namespaced npm name
     * ending in `/`. Each value is one line saying what the package is.
     */
    val CATALOG: Map<String, String> = linkedMapOf(
      // JVM / Kotlin
      "io.ktor:" to "Ktor: Kotlin's framework for asynchronous HTTP servers and clients.",
      "org.jetbrains.kotlinx:kotlinx-coroutines" to "Coroutines for Kotlin: suspend functions, structured concurrency, channels and Flow.",
      "org.jetbrains.kotlinx:kotlinx-serialization" to "Kotlin serialization: JSON and other formats from @Serializable classes.",
      "org.jetbrains.exposed:" to "Exposed: Kotlin SQL library, a typed DSL and a light DAO over JDBC.",
      "tools.jackson" to "Jackson: reading and writing JSON (and YAML, TOML, XML) to and from objects.",
      "com.fasterxml.jackson" to "Jackson: reading and writing JSON (and YAML, XML) to and from objects.",
      "org.apache.lucene:" to "Apache Lucene: full-text indexing and search.",
      "org.eclipse.jgit:" to "JGit: Git implemented in pure Java: repositories, commits, diffs.",
      "io.github.bonede:" to "Tree-sitter bindings for the JVM: incremental parsing of source code.",
      "dev.langchain4j:" to "LangChain4j: calling LLM providers from Java: chat, tools, streaming.",
      "org.jgrapht:" to "JGraphT: graph data structures and algorithms (paths, components, clustering).",
      "org.junit" to "JUnit: the JVM's test framework.",
      "com.willowtreeapps.assertk:" to "assertk: fluent assertions for Kotlin tests.",
      "org.testcontainers:" to "Testcontainers: throwaway Docker containers (databases, services) for tests.",
      "org.flywaydb:" to "Flyway: versioned SQL migrations for a database schema.",
      "org.postgresql:" to "The PostgreSQL JDBC driver.",
      "org.xerial:sqlite-jdbc" to "SQLite JDBC driver: an embedded SQL database in a file.",
      "org.springframework.boot:" to "Spring Boot: opinionated setup for Spring applications.",
      "org.springframework" to "Spring Framework: dependency injection, web and data access for Java.",
      // npm
      "react" to "React: a library for building user interfaces from components.",
      "react-dom" to "React DOM: renders React components into the browser's page.",
      "vite" to "Vite: the dev server and bundler for web front ends.",
      "typescript" to "TypeScript: JavaScript with static types, and its compiler.",
      "@xyflow/react" to "React Flow: node-based diagrams and editors in React.",
      "elkjs" to "ELK for JavaScript: automatic layout of node-and-edge graphs.",
      "@codemirror/" to "CodeMirror 6: the browser code editor, as modules.",
      "@playwright/test" to "Playwright Test: end-to-end browser tests.",
      // Python
      "requests" to "Requests: HTTP for Python, simply.",
      "flask" to "Flask: a small web framework for Python.",
      "django" to "Django: Python's batteries-included web framework.",
      "fastapi" to "FastAPI: Python web APIs from type hints.",
      "pytest" to "pytest: Python's test framework.",
      // Cargo
      "serde" to "Serde: serializing and deserializing Rust data structures.",
      "tokio" to "Tokio: Rust's asynchronous runtime.",
    )
  }
}
