/*
 * Builds plain-English receipts of a Health computation, one HealthStep per stage, from each
 * stage's results and its elapsed milliseconds. Each function stands alone, reads only its
 * arguments plus the static LanguagePacks and GuardrailCatalog lists, and keeps no state between
 * calls. Only analysis and rulings set the ok flag, from failed analyzers and rulings flagged to
 * look at again. Rulings and score take no timing.
 */
package com.altatix.codemap.health

import com.altatix.client.response.HealthResponse
import com.altatix.client.response.HealthRuling
import com.altatix.client.response.HealthStep
import com.altatix.codemap.health.catalog.GuardrailCatalog
import com.altatix.codemap.health.findings.FindingsRun
import com.altatix.codemap.health.probe.LanguagePacks
import com.altatix.codemap.overview.pipeline.CiRun
import java.time.Instant

/** Plain-English receipts of how Health was computed: what it found, read, and ran. */
object HealthSteps {

  fun projects(projects: List<ProjectFiles>, millis: Long): HealthStep {
    // The entry with id "." stands for the repository itself, so it is left out of the count and
    // named only by the closing phrase of the detail.
    val apps = projects.filterNot { it.id == "." }
    val names = apps.joinToString { "${it.name} (${it.ecosystem.id} ${it.kind})" }
    // With no other projects the joined names are empty, and this fallback text takes their place.
    val said = names.ifEmpty { "none in a language the catalog knows" }
    return HealthStep(
      "projects",
      "Found the projects",
      "${apps.size} from the apps Start here found, each judged by its " +
        "language's catalog: $said; and the repository itself.",
      millis,
    )
  }

  fun ci(runs: List<CiRun>, millis: Long): HealthStep {
    val before = runs.count { it.beforeMerge }
    // One workflow file can yield several runs, so files are deduplicated; three runs from two
    // files read "2 workflow files, 3 commands".
    val distinctFiles = runs.map { it.file }.distinct().size
    val detail =
      "$distinctFiles workflow files, ${runs.size} commands and actions " +
        "followed into the scripts they run; $before run before a change lands."
    return HealthStep("ci", "Read the CI workflows", detail, millis)
  }

  fun analysis(run: FindingsRun, millis: Long): HealthStep {
    // The step is ok only when no analyzer failed; the failure and note clauses are appended only
    // when non-empty.
    return HealthStep(
      "analysis",
      "Ran the static analysis",
      "${run.analyzers.joinToString()} over ${run.files} files " +
        "(${run.read} read again, the rest unchanged since the last pass): " +
        "${run.findings.size} findings." +
        (if (run.failed.isEmpty()) "" else " Did not finish: ${run.failed.joinToString()}.") +
        (if (run.notes.isEmpty()) "" else " Notes: ${run.notes.joinToString(" ")}"),
      millis,
      run.failed.isEmpty(),
    )
  }

  fun judged(health: HealthResponse, millis: Long): HealthStep {
    val guardrails = health.cards.count { it.kind == "guardrail" }
    // Only the last path segment of each catalog path is shown.
    val catalogs = LanguagePacks.ALL.joinToString { it.catalog.substringAfterLast('/') }
    val size = GuardrailCatalog.ALL.size
    val measures = health.cards.count { it.kind == "measure" }
    val weeds = health.cards.count { it.kind == "weed" }
    val detail =
      "$guardrails guardrails of $size in the catalogs ($catalogs) " +
        "applied to these projects, each found absent, configured or running " +
        "in CI; $measures measures from the map and the analyzers; $weeds " +
        "weeds found."
    return HealthStep("judge", "Judged every check", detail, millis)
  }

  fun rulings(health: HealthResponse, aiScan: String): HealthStep {
    val ruled = health.cards.mapNotNull { it.ruling }
    // Rulings recorded under the aiScan identity count as the AI's; every other ruling counts as a
    // person's.
    val ai = ruled.filter { it.by == aiScan }
    val people = ruled.size - ai.size
    // Latest AI verdict time in epoch milliseconds, or null when the AI ruled nothing, which
    // selects the not-reviewed text.
    val last = ai.maxOfOrNull { it.at }
    val review =
      if (last == null) {
        "The AI has not reviewed these findings yet: Rescan hands it the review."
      } else {
        "The AI's review last recorded a verdict ${Instant.ofEpochMilli(last)}: " +
          "${ai.size} verdicts."
      }
    val notCounted = health.cards.count { !it.counts }
    val lookAgain = ruled.count { it.lookAgain }
    val detail =
      "$people by a person, ${ai.size} by the AI scan (a person's always " +
        "wins); $notCounted cards ruled out of the score, $lookAgain to look " +
        "at again. $review"
    // The step is ok only when no ruling asks for another look.
    return HealthStep("rulings", "Applied the rulings", detail, ok = lookAgain == 0)
  }

  /**
   * A null score prints "no of 100".
   */
  fun score(health: HealthResponse): HealthStep =
    HealthStep(
      "score",
      "Scored it",
      "Formula ${health.formula}: each layer 0 to 1, weighted by the projects' " +
        "lines; ${health.layersKnown} of 5 layers known; ${health.score ?: "no"} of 100. " +
        "Codebase 25, static analysis 25, verification 30, prose 10, human review 10.",
    )
}
