package com.altatix.codemap.health

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthLayer
import com.altatix.client.response.HealthResponse
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewTech
import com.altatix.client.response.StartLanguage
import com.altatix.codemap.CodeMap
import com.altatix.codemap.health.catalog.GuardrailCatalog
import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.codemap.health.findings.FindingCards
import com.altatix.codemap.health.probe.LanguagePacks
import com.altatix.codemap.overview.AiGuides
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.pipeline.CiRun
import com.altatix.git.GitHistory

/**
 * Builds the health response ([build]): every applicable [GuardrailCatalog]
 * guardrail is judged per project, the measured parts and the finding cards are
 * added ([judged]), the stored rulings are applied and [HealthScore] scores the
 * result.
 */
class HealthBuilder(
  private val map: CodeMap,
  private val folder: OpenFolder,
  /** The apps found in the folder. */
  private val apps: List<OverviewApp>,
  /** The CI runs seen for the folder. */
  private val runs: List<CiRun>,
  /** The folder's Git history, or null outside a Git repository. */
  private val history: GitHistory?,
  /** Code findings, turned into cards. */
  private val findings: List<CodeFinding>,
  /** Stored rulings, keyed by card id. */
  private val rulings: Map<String, StoredRuling>,
) {

  /**
   * The judged projects: every app not left out whose main language has an
   * ecosystem, plus one project for the whole repository.
   */
  val projects: List<ProjectFiles> by lazy {
    // Apps whose languages all map to no ecosystem are dropped here, and notes() names them as
    // skipped.
    val real = apps
      .filter { it.kind !in LEFT_OUT }
      .mapNotNull { app ->
        // The main ecosystem is the one with the most lines.
        val eco = app.languages
          .groupBy { Ecosystem.of(it.id) }
          .filterKeys { it != null }
          .maxByOrNull { (_, langs) -> langs.sumOf(StartLanguage::lines) }
          ?.key ?: return@mapNotNull null
        // Lines sums every language of the app, including those with no ecosystem, not only the
        // main one.
        ProjectFiles(
          id = app.id,
          name = app.name,
          dir = app.path,
          ecosystem = eco,
          lines = app.languages.sumOf(StartLanguage::lines),
          kind = app.kind,
          stack = app.stack.map(OverviewTech::id).toSet(),
          roles = app.stack.map(OverviewTech::role).toSet(),
          folder = folder,
          runs = runs,
          apps = apps,
          history = history,
          libraries = app.libraries,
        )
      }
    // The whole repository, judged as a project of its own.
    real + ProjectFiles(
      id = ".",
      name = map.moduleLabel(""),
      dir = "",
      ecosystem = Ecosystem.REPOSITORY,
      lines = 0,
      kind = "repository",
      stack = emptySet(),
      roles = emptySet(),
      folder = folder,
      runs = runs,
      apps = apps,
      history = history,
    )
  }

  /** Judges every applicable guardrail per project, then adds the measures and the finding cards. */
  fun judged(): List<HealthCard> =
    projects.flatMap { at -> GuardrailCatalog.of(at.ecosystem).filter { it.applies(at) }.map { GuardrailJudge.judge(it, at) } } +
      Measures.of(map) +
      FindingCards.cards(findings, projects, map)

  fun build(): HealthResponse {
    val exists = HealthBuilderBuildExistsClosure(folder)
    // Rulings are looked up by the card's full id; a card with no stored ruling is passed null.
    val cards = judged().map { Rulings.apply(it, rulings[it.id], exists, runs) }
    // Layers are scored from the ruled cards, so stored rulings change the score.
    val layers = HealthScore.layers(cards, projects)
    val effort = GuardrailCatalog.ALL.associate { it.id to it.effort }
    // Card ids may carry a suffix after '@'; the part before it is the catalog guardrail id. Cards
    // with no catalog entry, such as measures and findings, count as effort 1.
    val first = HealthScore.firstStep(cards, projects) { card -> effort[card.id.substringBefore('@')] ?: 1 }
    // layersKnown counts only the layers that got a score; unscored layers keep a null score in
    // the list.
    return HealthResponse(
      root = map.root,
      snapshot = map.snapshot,
      formula = HealthScore.FORMULA,
      score = HealthScore.total(layers),
      layersKnown = layers.count { it.score != null },
      layers = layers,
      projects = projects.map { p -> HealthScore.project(p, cards).copy(toolchain = toolchain(p)) },
      cards = cards,
      firstStep = first,
      notes = notes(layers),
      agentGuides = AiGuides(folder).find(),
    )
  }

  private fun notes(layers: List<HealthLayer>): List<String> = buildList {
    add("Whether a check is required before merge needs a GitHub sign-in, so guardrails are scored up to Runs in CI.")
    add("Review coverage (did each merged pull request have a review) needs a GitHub sign-in and is not counted yet.")
    if (history == null) {
      add("The folder is not in a Git repository, so whether changes land through pull requests is not known.")
    }
    // Apps that were not left out but got no project: no ecosystem for their language.
    val skipped = apps.filter { it.kind !in LEFT_OUT && projects.none { p -> p.id == it.id } }
    // The listed ecosystems come from the language packs, excluding the repository one.
    if (skipped.isNotEmpty()) {
      add(
        "No catalog yet for the language of ${skipped.joinToString { it.name }}: " +
          "${LanguagePacks.ALL.filter { it.ecosystem != Ecosystem.REPOSITORY }.joinToString { it.ecosystem.id }} projects are judged.",
      )
    }
    layers.filter { it.score == null }.forEach {
      add("${it.name} could not be judged here, so its share goes to the other layers.")
    }
  }

  private fun toolchain(project: ProjectFiles): String? {
    // "." is the id given to the whole-repository project in projects.
    if (project.id == ".") return null // the whole-repository view describes no toolchain
    // The build file's name picks the toolchain; otherwise the ecosystem's default.
    val files = apps.firstOrNull { it.id == project.id }?.buildFile?.substringAfterLast('/').orEmpty()
    // Keys are matched as prefixes of the file name, in insertion order. For example,
    // "build.gradle.kts" matches "build.gradle" and "requirements-dev.txt" matches "requirements".
    // A missing app or build file gives an empty name, which matches no key, so the ecosystem
    // default is used or null.
    return TOOLCHAINS.entries.firstOrNull { files.startsWith(it.key) }?.value
      ?: DEFAULT_TOOLCHAIN[project.ecosystem]
  }

  companion object {
    /** Build-file name prefix to its toolchain; the first match wins. */
    private val TOOLCHAINS = linkedMapOf(
      "package.json" to "node",
      "build.gradle" to "gradle",
      "settings.gradle" to "gradle",
      "pom.xml" to "maven",
      "go.mod" to "go",
      "pyproject.toml" to "python",
      "requirements" to "python",
      "setup.py" to "python",
      "Cargo.toml" to "cargo",
      "Package.swift" to "swift",
      "project.pbxproj" to "xcode",
      "project.yml" to "xcode",
    )

    /** The toolchain of an ecosystem when no build file names one. */
    private val DEFAULT_TOOLCHAIN = mapOf(
      Ecosystem.TYPESCRIPT to "node",
      Ecosystem.KOTLIN to "gradle",
      Ecosystem.JAVA to "gradle",
      Ecosystem.GO to "go",
      Ecosystem.PYTHON to "python",
      Ecosystem.SWIFT to "swift",
      Ecosystem.RUST to "cargo",
    )

    /** App kinds that are not judged as projects. */
    private val LEFT_OUT = setOf("tests", "docs", "infra")
  }
}
