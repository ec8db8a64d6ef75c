/*
 * Builds the ordered list of steps for getting a project running, from the files present in the
 * folder and the detected apps. find() joins the sections in a fixed order: tools, config,
 * services, install, run, test, lint, then build. Every section except tools and config first asks
 * made() for a matching target in a root makefile. Install, run and test fall back to per-language
 * guesses only when no target matches. Each step goes through step(), which clamps the cited line
 * range and can attach a snippet. The lazily found makefile and its targets are shared by every
 * made() call.
 */
package com.altatix.codemap.overview

import com.altatix.client.Json
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewStep
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.parse.YamlTree
import com.altatix.projectmodel.JsonLines
import com.altatix.sourceparser.make.MakeTarget
import com.altatix.sourceparser.make.MakeTargets
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** The steps to get the project running, each one tied to the file it comes from. */
class StartSteps(private val folder: OpenFolder, private val apps: List<OverviewApp>) {

  /**
   * Used only by services() to read compose files.
   */
  private val yaml = YAMLMapper.builder().build()

  /** The targets of the first makefile found at the root, or none. */
  private val targets: List<MakeTarget> by lazy {
    // Computed once, on the first made() call; a makefile whose tree cannot be read yields no
    // targets.
    MAKEFILES.firstOrNull { folder.has(it) }
      ?.let { file -> folder.tree(file, "make")?.let { MakeTargets.read(it) } }
      ?: emptyList()
  }

  /**
   * Runs the same search as targets, so this file name and those targets always describe the same
   * makefile.
   */
  private val makefile: String? by lazy { MAKEFILES.firstOrNull { folder.has(it) } }

  /**
   * The key is the command, or the text when the command is null; the first occurrence is kept, so
   * the earlier section wins on a clash.
   */
  fun find(): List<OverviewStep> =
    (tools() + config() + services() + install() + run() + test() +
      made(LINT, "Check the code's style.") +
      made(BUILD, "Build it."))
      .distinctBy { it.command ?: it.text }

  // ---- moving parts --------------------------------------------------

  /**
   * A step cites a line range of a file; `shown` says whether the snippet
   * of those lines is attached.
   */
  private fun step(
    text: String,
    command: String?,
    file: String,
    from: Int = 1,
    to: Int = from,
    shown: Boolean = true,
  ): OverviewStep {
    // Lines are read even when no snippet is wanted, because the end of the range is clamped
    // against them.
    val lines = folder.lines(file)
    // The end is clamped to the file length but never below from; for a 5-line file, from 3 to 10
    // gives 3..5, and from 8 gives 8..8.
    val end = to.coerceAtMost(lines.size).coerceAtLeast(from)
    // There is no snippet when shown is false or when the range starts past the file's end.
    val snippet = if (shown && from <= lines.size) lines.subList(from - 1, end).joinToString("\n") else null
    return OverviewStep(text, command, KnowledgeEvidence(file, from, end), snippet)
  }

  // ---- tools and config: just cite the file ---------------------------

  private fun tools(): List<OverviewStep> = TOOL_FILES.filter { folder.has(it) }.map { file ->
    // Cite the pinned versions, up to SNIPPET_LINES lines of them.
    step("Use the tool versions `$file` pins.", null, file, 1, folder.lines(file).size.coerceAtMost(SNIPPET_LINES), false)
  }

  /**
   * Checks the root ("") and each app path once; for dir "web" holding web/.env.example, the
   * command is "cp web/.env.example web/.env", with paths relative to the root.
   */
  private fun config(): List<OverviewStep> = (listOf("") + apps.map { it.path }).distinct().flatMap { dir ->
    ENV_EXAMPLES.map { prefix(dir) + it }.firstOrNull { folder.has(it) }?.let { file ->
      val target = prefix(dir) + ".env"
      listOf(
        step("Copy `$file` to `$target` and fill it in.", "cp $file $target", file, shown = false)
      )
    }.orEmpty()
  }

  /** Local services the project runs beside it, from its compose file. */
  private fun services(): List<OverviewStep> =
    (listOf("") + apps.mapNotNull { it.group } + apps.map { it.path }).distinct()
      .flatMap { dir ->
        COMPOSE.map { prefix(dir) + it }.firstOrNull { folder.has(it) }
          ?.let { file ->
            val node: JsonNode = runCatching { yaml.readTree(folder.text(file)) }.getOrNull() ?: return@flatMap emptyList()
            // A compose file that doesn't parse, or has no services key, gives no step.
            val names = node.get("services")?.propertyNames()?.toList() ?: return@flatMap emptyList()
            if (names.isEmpty()) return@flatMap emptyList()
            val line = YamlTree.read(folder.text(file))?.get("services")?.line ?: 1
            // The root compose file is picked up by default, while others need -f with their
            // root-relative path.
            listOf(
              step(
                "Start the services it runs beside: ${names.joinToString(", ") { "`$it`" }}.",
                if (dir.isEmpty()) "docker compose up -d" else "docker compose -f $file up -d",
                file,
                from = line,
              )
            )
          }
          .orEmpty()
      }

  // ---- install -------------------------------------------------------

  private fun install(): List<OverviewStep> {
    // A matching make target replaces all of the lockfile guesses below.
    val fromMake = made(INSTALL, "Install what it needs.")
    if (fromMake.isNotEmpty()) return fromMake
    // In each dir the first INSTALLS entry present wins; dir "api" with poetry.lock gives "cd api
    // && poetry install", citing api/poetry.lock.
    return (listOf("") + apps.map { it.path }).distinct().mapNotNull { dir ->
      val found = INSTALLS.firstOrNull { folder.has(prefix(dir) + it.first) } ?: return@mapNotNull null
      step(
        if (dir.isEmpty()) "Install the dependencies." else "Install the dependencies of `$dir`.",
        inDir(dir, found.second),
        prefix(dir) + found.first,
        shown = false,
      )
    }
  }

  // ---- run -----------------------------------------------------------

  private fun run(): List<OverviewStep> {
    val fromMake = made(RUN, "Run it locally.")
    if (fromMake.isNotEmpty()) return fromMake
    // One step per runnable app, up to APPS_SHOWN; the rest are only named.
    val runnable = apps.mapNotNull { app -> runOf(app)?.let { app to it } }
    val shown = runnable.take(APPS_SHOWN).map { it.second }
    val rest = runnable.drop(APPS_SHOWN).map { it.first }
    if (rest.isEmpty()) return shown
    // This summary step cites no file, so it is built directly rather than through step().
    return shown + OverviewStep(
      "${rest.size} more apps run the same way: ${rest.joinToString(", ") { "`${it.name}`" }}.",
      command = null,
      evidence = null,
    )
  }

  private fun runOf(app: OverviewApp): OverviewStep? {
    val file = app.buildFile
    val name = file.substringAfterLast('/')
    return when {
      name == "package.json" -> {
        // "dev" is preferred over "start"; start gives "<manager> start", and any other script
        // gives "<manager> run <script>".
        val (script, line) = script(app.path, listOf("dev", "start")) ?: return null
        step(
          "Run `${app.name}`.",
          inDir(app.path, "${manager(app.path)} ${if (script == "start") "start" else "run $script"}"),
          file,
          from = line,
        )
      }
      // Only Gradle apps whose archetype ends in "application" and that aren't mobile get a run
      // step.
      name.startsWith("build.gradle") && app.archetype.endsWith("application") && app.kind != "mobile" -> {
        val root = app.group ?: ""
        val task = if (app.archetype.contains("Spring Boot")) "bootRun" else "run"
        // The module path is made relative to the build root, with slashes turned to colons; root
        // "backend" and path "backend/svc/api" give "cd backend && ./gradlew :svc:api:run".
        val path = app.path.removePrefix(prefix(root)).replace('/', ':')
        val wrapper = if (folder.has("${prefix(root)}gradlew")) "./gradlew" else "gradle"
        // The decidedBy line is used only when it points into this same build file.
        val line = app.decidedBy?.takeIf { it.file == file }?.startLine ?: 1
        step(
          "Run `${app.name}`.",
          inDir(root, "$wrapper ${if (path.isEmpty()) task else ":$path:$task"}"),
          file,
          from = line,
        )
      }
      name == "go.mod" && app.kind != "library" ->
        step("Run `${app.name}`.", inDir(app.path, "go run ."), file)
      name == "Cargo.toml" && app.kind == "cli" ->
        step("Run `${app.name}`.", inDir(app.path, "cargo run"), file)
      // For "App/App.xcodeproj/project.pbxproj" the command is "open App/App.xcodeproj".
      name == "project.pbxproj" -> {
        // The project bundle is the folder holding project.pbxproj.
        val project = file.substringBeforeLast('/')
        step("Open `${app.name}` in Xcode and run it.", "open $project", file, shown = false)
      }
      else -> null
    }
  }

  // ---- test ----------------------------------------------------------

  private fun test(): List<OverviewStep> {
    // A make test target replaces every per-app test step.
    val fromMake = made(TEST, "Run the tests.")
    if (fromMake.isNotEmpty()) return fromMake
    // Gradle steps are added before the per-app ones, so they come first and survive the cap
    // below.
    val steps = mutableListOf<OverviewStep>()
    // One Gradle test task per build root, not per module.
    apps.filter { it.buildFile.substringAfterLast('/').startsWith("build.gradle") }
      .map { it.group ?: it.path }.distinct().forEach { root ->
        listOf("settings.gradle.kts", "settings.gradle", "build.gradle.kts", "build.gradle")
          .map { prefix(root) + it }.firstOrNull { folder.has(it) }?.let { file ->
            val wrapper = if (folder.has("${prefix(root)}gradlew")) "./gradlew" else "gradle"
            steps.add(
              step(
                if (root.isEmpty()) "Run the tests." else "Run the tests of `$root`.",
                inDir(root, "$wrapper test"),
                file,
                shown = false,
              )
            )
          }
      }
    // Gradle apps match no branch here, since their build roots were handled above.
    for (app in apps) {
      val name = app.buildFile.substringAfterLast('/')
      when (name) {
        "package.json" -> script(app.path, listOf("test"))?.let { (_, line) ->
          steps.add(
            step(
              "Run the tests of `${app.name}`.",
              inDir(app.path, "${manager(app.path)} test"),
              app.buildFile,
              line,
            )
          )
        }
        "go.mod" -> steps.add(
          step("Run the tests of `${app.name}`.", inDir(app.path, "go test ./..."), app.buildFile)
        )
        "Cargo.toml" -> steps.add(
          step("Run the tests of `${app.name}`.", inDir(app.path, "cargo test"), app.buildFile)
        )
      }
    }
    // The cap covers Gradle and per-app steps together.
    return steps.take(APPS_SHOWN)
  }

  // ---- help ----------------------------------------------------------

  private fun made(names: List<String>, words: String): List<OverviewStep> {
    // Without a root makefile there are no make steps at all.
    val file = makefile ?: return emptyList()
    // The target's own note, when it has one, is used instead of the default words.
    val target = names.firstNotNullOfOrNull { n -> targets.firstOrNull { it.name == n } } ?: return emptyList()
    // The names are tried in list order, so with both "dev" and "run" present the step uses dev;
    // the range covers the target's line and its recipe lines.
    return listOf(
      step(
        target.note ?: words,
        "make ${target.name}",
        file,
        from = target.line,
        to = target.line + target.recipe.size,
      )
    )
  }

  /**
   * Returns the first of names present under scripts and its line in package.json (1 if it can't
   * be found); returns null when the file can't be parsed, has no scripts, or has none of the
   * names.
   */
  private fun script(dir: String, names: List<String>): Pair<String, Int>? {
    val file = "${prefix(dir)}package.json"
    val node = runCatching { Json.mapper.readTree(folder.text(file)) }.getOrNull() ?: return null
    val scripts = node["scripts"] ?: return null
    val name = names.firstOrNull { scripts.has(it) } ?: return null
    return name to (JsonLines.lineOf(folder.text(file), listOf("scripts", name)) ?: 1)
  }

  /**
   * The app's own dir is checked before the root, so a lockfile next to the app wins; npm is used
   * when neither has one.
   */
  private fun manager(dir: String): String {
    for (d in listOf(dir, "").distinct()) {
      MANAGERS.firstOrNull { folder.has(prefix(d) + it.first) }?.second?.let { return it }
    }
    return "npm"
  }

  /**
   * The command stays relative to the root, so cd is prefixed for any other dir.
   */
  private fun inDir(dir: String, command: String): String =
    if (dir.isEmpty()) command else "cd $dir && $command"

  /**
   * The root ("") gets no prefix, so root files are named without a leading slash.
   */
  private fun prefix(dir: String): String = if (dir.isEmpty()) "" else "$dir/"

  companion object {
    /**
     * Caps how many lines a tool-version citation spans.
     */
    private const val SNIPPET_LINES = 12
    /**
     * Caps the run steps and the test steps each.
     */
    private const val APPS_SHOWN = 6

  /**
   * If several exist, the first one in this order is used.
   */
  private val MAKEFILES = listOf("Makefile", "makefile", "GNUmakefile")

  private val TOOL_FILES =
    listOf(".tool-versions", ".mise.toml", ".sdkmanrc", ".nvmrc", ".node-version", ".java-version", ".python-version")

  private val ENV_EXAMPLES = listOf(".env.example", ".env.sample", ".env.template", ".env.dist")

  private val COMPOSE = listOf("docker-compose.yml", "docker-compose.yaml", "compose.yml", "compose.yaml")

  /** Lockfile -> the manager it names. First match wins, so order the specific ones. */
  private val MANAGERS =
    listOf(
      "pnpm-lock.yaml" to "pnpm",
      "yarn.lock" to "yarn",
      "bun.lock" to "bun",
      "bun.lockb" to "bun",
      "package-lock.json" to "npm",
    )

  /**
   * The first file present wins, so in a dir with both yarn.lock and go.sum the step is "yarn
   * install".
   */
  private val INSTALLS =
    listOf(
      "pnpm-lock.yaml" to "pnpm install",
      "yarn.lock" to "yarn install",
      "bun.lock" to "bun install",
      "bun.lockb" to "bun install",
      "package-lock.json" to "npm install",
      "uv.lock" to "uv sync",
      "poetry.lock" to "poetry install",
      "requirements.txt" to "pip install -r requirements.txt",
      "go.sum" to "go mod download",
    )

  /**
   * Each target list below is in priority order for made().
   */
  private val INSTALL = listOf("install", "setup", "bootstrap", "init", "deps")
  private val RUN = listOf("dev", "run", "start", "serve", "up")
  private val TEST = listOf("test", "tests", "check", "verify")
  private val LINT = listOf("lint", "format", "fmt")
  private val BUILD = listOf("build")
  }
}
