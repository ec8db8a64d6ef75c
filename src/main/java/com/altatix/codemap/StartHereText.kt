/*
 * Renders an OverviewResponse as plain text: with no section named it writes a table of contents
 * with counts for each section, and with a name it writes that one section in full. The entry
 * point normalises the requested name and hands the page to one private renderer per section. Each
 * renderer appends lines to its own StringBuilder, ends every line with a newline and trims the
 * trailing whitespace before returning. Two helpers shape the citations: at formats one piece of
 * evidence as a file and line range, and read appends a statement's citations in brackets. Nothing
 * is kept between calls.
 */
package com.altatix.codemap

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.KnowledgeStatement
import com.altatix.client.response.OverviewResponse

/**
 * The overview as an agent reads it — a table of contents by default, and each
 * section in full when asked for by name. Every section names what the code says,
 * what the repository's own words add, and where each was read from.
 */
object StartHereText {

  /**
   * These names are the ones quoted back in the unknown-section message. The dispatcher below also
   * accepts the aliases stack, deploy, usecases and contribute, which are not listed here.
   */
  val SECTIONS = listOf(
    "problem",
    "apps",
    "architecture",
    "deployment",
    "domain",
    "use-cases",
    "rules",
    "start",
  )

  fun of(page: OverviewResponse, section: String?): String {
    // Normalisation makes "Use Cases", "use_cases" and " USE-CASES " all match use-cases. A null
    // or blank request ends up null or empty, and that selects the table of contents.
    val s = section?.trim()?.lowercase()?.replace(' ', '-')?.replace('_', '-')

    // Branches are tested in order, and the first match wins. The error message quotes the
    // caller's raw text rather than the normalised form.
    return when {
      s.isNullOrEmpty() -> contents(page)
      s == "problem" -> problem(page)
      s == "apps" || s == "stack" -> apps(page)
      s == "architecture" -> architecture(page)
      s == "deployment" || s == "deploy" -> deployment(page)
      s == "domain" -> domain(page)
      s == "use-cases" || s == "usecases" -> useCases(page)
      s == "rules" -> rules(page)
      s == "start" || s == "contribute" -> start(page)
      else -> "There is no section \"$section\". The sections are: ${SECTIONS.joinToString(", ")}."
    }
  }

  private fun at(e: KnowledgeEvidence?): String {
    if (e == null) return ""
    return " (${e.file}:${e.startLine}${if (e.endLine > e.startLine) "-" + e.endLine else ""})"
  }

  private fun read(s: KnowledgeStatement): String {
    // Citations are joined with commas and then lose their parentheses. Two pieces of evidence at
    // a.kt:4 and b.kt:7 give " a.kt:4, b.kt:7", so the line reads "… [read from a.kt:4, b.kt:7]".
    // A statement with no evidence ends in "[read from]".
    val cites = s.evidence.joinToString(",") { at(it).ifEmpty { " ?" } }.replace("(", "").replace(")", "")
    return "${s.text} [read from$cites]"
  }

  // ── The table of contents ───────────────────────

  private fun contents(p: OverviewResponse): String {
    val sb = StringBuilder()
    // Uses the brand name when the page has one and the page's own name otherwise. The tagline
    // follows after a colon only when present.
    val name = p.brand.name ?: p.name
    sb.append("Start here for $name${p.brand.tagline?.let { ": $it" } ?: ""}. Ask for a section by name to read it in full.").append('\n')

    if (p.problem.isNotEmpty()) {
      // This one-line summary joins the problem statements' bare text with spaces and leaves out
      // their citations, which the problem section gives in full.
      sb.append("In short: " + p.problem.joinToString(" ") { it.text }).append('\n')
    }

    sb.append('\n')
    sb.append("Sections (name: what it holds):").append('\n')
    sb.append("- problem: ${p.problem.size} statements on what it is for${p.audience?.let { ", for $it" } ?: ""}${p.brand.website?.let { "; website $it" } ?: ""}").append('\n')
    // Writes each key of the grouping over the apps with its count, count first, separated by
    // commas. A grouping with keys x (2 apps) and y (1 app) gives "(2 x, 1 y)".
    sb.append(
      "- apps: ${p.apps.size} entries (" +
        StartHereTextContentsLambdaInlinedGroupingByClosure0x1(p.apps).eachCount().entries.joinToString(", ") { "${it.value} ${it.key}" } +
        "), a ${p.repository} repository",
    ).append('\n')
    sb.append("- architecture: ${p.style.tags.size} traits, ${p.links.size} links between apps and ${p.externals.size} outside services").append('\n')
    sb.append("- deployment: ${p.pipeline.size} workflows, ${p.environments.size} environments, ${p.delivery.size} statements on how a change ships").append('\n')
    sb.append("- domain: ${p.domain.size} terms from the docs").append('\n')
    // The entry count is summed over every group, so groups holding 3 and 5 entries report 8.
    sb.append(
      "- use-cases: ${p.useCases.size} from the product and its docs, " +
        "${p.entryGroups.size} groups of entry points (${p.entryGroups.sumOf { it.entries.size }} routes, screens, jobs and commands)",
    ).append('\n')
    sb.append("- rules: ${p.rules.size} from the guides${if (p.aiGuides.isEmpty()) "" else ", and ${p.aiGuides.size} files written for AI tools"}").append('\n')
    sb.append("- start: ${p.contribute.size} steps to set up, run and test; ${p.config.size} lines on what to configure").append('\n')

    // Lists every part whose state is anything other than "ready", in the map's own key order. The
    // note is written only when at least one such part exists.
    val missing = p.parts.filter { it.value.state != "ready" }.keys
    if (missing.isNotEmpty()) {
      sb.append('\n').append("Not read by a model yet, or out of date: ${missing.joinToString(", ")}. What code computes is complete without them.").append('\n')
    }

    // trimEnd drops the final newline and the blank lines left by any empty trailing block.
    return sb.toString().trimEnd()
  }

  private fun problem(p: OverviewResponse): String {
    val sb = StringBuilder()
    sb.append("${p.brand.name ?: p.name}${p.brand.tagline?.let { ": $it" } ?: ""}").append('\n')
    p.brand.website?.let { sb.append("Website (named in the repository): $it").append('\n') }
    p.audience?.let { sb.append("For: $it [read from the product's own words]").append('\n') }
    if (p.problem.isEmpty()) sb.append("No statement of the problem has been read yet.").append('\n')
    for (st in p.problem) sb.append("- " + read(st)).append('\n')
    return sb.toString().trimEnd()
  }

  private fun apps(p: OverviewResponse): String {
    val sb = StringBuilder()
    sb.append("Apps, read from build files (${p.repository} repository). kind | folder | what the build says | stack | routes:").append('\n')

    for (a in p.apps) {
      // An empty path is shown as "(root)" so the column is never blank.
      val path = a.path.ifEmpty { "(root)" }
      sb.append(
        "- ${a.id} | ${a.kind} | $path | ${a.archetype}${at(a.decidedBy)} | " +
          a.stack.joinToString(", ") { it.name } + " | ${a.routes} routes" +
          (if (a.sockets > 0) ", ${a.sockets} sockets" else ""),
      ).append('\n')

      // The role, when present, prefixes the description. The description is cited from saidBy,
      // while the archetype on the line above is cited from decidedBy.
      a.what?.let { sb.append("  ${if (a.role != null) "${a.role}: " else ""}$it [read${at(a.saidBy)}]").append('\n') }

      a.container?.let { c ->
        val ports = if (c.ports.isEmpty()) "" else ", ports " + c.ports.joinToString(", ")
        val start = c.start?.let { ", starts with `$it`" } ?: ""
        // A missing base image prints "?". The ports and start command appear only when the
        // container declares them.
        sb.append("  Packaged by ${c.file}:${c.line}: base ${c.base ?: "?"}$ports$start").append('\n')
      }

      if (a.libraries.isNotEmpty()) sb.append("  Built from: " + a.libraries.joinToString(", ")).append('\n')
    }

    return sb.toString().trimEnd()
  }

  private fun architecture(p: OverviewResponse): String {
    val sb = StringBuilder()

    for (t in p.style.tags) {
      sb.append("- ${t.label}: ${t.detail}${at(t.evidence)}").append('\n')
    }

    for (st in p.style.summary) sb.append("- " + read(st)).append('\n')

    if (p.externals.isNotEmpty()) {
      val names = p.externals.joinToString("; ") { e -> "${e.name} (used by ${e.apps.joinToString(", ")})" }
      sb.append("Outside services: $names").append('\n')
    }

    if (p.links.isNotEmpty()) sb.append("Links (from → to: how; where it is shown):").append('\n')
    for (l in p.links) {
      // Links whose source is "ai" are marked as stated by the docs, and all other links are
      // printed as they stand.
      val note = if (l.source == "ai") " [the docs say so; not found in the code]" else ""
      sb.append("- ${l.from} → ${l.to}: ${l.label}${at(l.evidence)}$note").append('\n')
    }

    return sb.toString().trimEnd()
  }

  private fun deployment(p: OverviewResponse): String {
    val sb = StringBuilder()

    if (p.pipeline.isEmpty()) {
      sb.append("No CI workflows or deploy files found (GitHub Actions, GitLab CI, CircleCI, Buildkite, Jenkins; Argo CD, Helm, Vercel, Fly).").append('\n')
    }

    // workflow id → name, to name the workflows that start another.
    val workflowName = p.pipeline.associate { it.id to it.name }

    for (w in p.pipeline) {
      val triggers = w.triggers.joinToString(", ").ifEmpty { "nothing the file says" }
      // Ids with no matching workflow are dropped by mapNotNull. The clause is added whenever
      // startedBy is non-empty, so it can end with an empty list of names.
      val after = if (w.startedBy.isEmpty()) "" else
        "; started by " + w.startedBy.mapNotNull { workflowName[it] }.joinToString(", ")

      sb.append(
        "- ${w.name} (${w.system}, ${w.file}) [${w.stage}] starts on: $triggers$after" +
          (if (w.apps.isEmpty()) "" else "; ships " + w.apps.joinToString(", ")),
      ).append('\n')

      for (j in w.jobs) {
        // The single environment comes first and the list follows. Duplicates between them are not
        // removed, and no arrow is written when both are absent.
        val envs = (listOfNotNull(j.environment) + j.environments).joinToString(", ")
        sb.append("  - ${j.name} (line ${j.line}): ${j.steps.joinToString(", ") { it.name }.ifEmpty { "nothing recognised" }}${if (envs.isEmpty()) "" else " → $envs"}").append('\n')
      }
    }

    if (p.environments.isNotEmpty()) sb.append("Environments:").append('\n')
    for (e in p.environments) {
      // Only the first piece of evidence for an environment's meaning is cited.
      sb.append("- ${e.term}: ${e.meaning.text}${at(e.meaning.evidence.firstOrNull())}").append('\n')
    }

    for (st in p.delivery) sb.append("- " + read(st)).append('\n')

    return sb.toString().trimEnd()
  }

  private fun domain(p: OverviewResponse): String {
    val sb = StringBuilder()
    if (p.domain.isEmpty()) {
      sb.append("No terms have been read from the docs yet. describe_domains has the domains mapped from the code, when they are.").append('\n')
    }
    for (t in p.domain) sb.append("- ${t.term}: " + read(t.meaning)).append('\n')
    return sb.toString().trimEnd()
  }

  private fun useCases(p: OverviewResponse): String {
    val sb = StringBuilder()

    if (p.useCases.isNotEmpty()) sb.append("What people do with it, from the product and its docs:").append('\n')
    for (u in p.useCases) {
      // Who and title are joined as "who: title", and a missing one is skipped. When both are
      // missing, the line goes straight to the statement with no dash separator.
      val label = listOfNotNull(u.who, u.title).joinToString(": ")
      sb.append("- " + (if (label.isEmpty()) "" else "$label — ") + read(u.statement)).append('\n')
    }

    // The code's own entry points by group, each entry on a line of its own.
    if (p.entryGroups.isNotEmpty()) {
      sb.append('\n').append("Where the code is entered, found by code (app | kind | group, with each entry):").append('\n')
    }
    for (g in p.entryGroups) {
      // A named group shows as "name (title)", and an unnamed group shows its title alone.
      val title = if (g.name != null) "${g.name} (${g.title})" else g.title
      val what = g.what?.let { ": $it [a model's words for it]" } ?: ""
      sb.append("- ${g.app} | ${g.kind} | $title${at(g.evidence)}$what").append('\n')
      if (g.serves.isNotEmpty()) sb.append("  carries out: " + g.serves.joinToString("; ")).append('\n')
      // Each entry is written on its own indented line, as its string form.
      for (e in g.entries) sb.append("  $e").append('\n')
    }

    return sb.toString().trimEnd()
  }

  private fun rules(p: OverviewResponse): String {
    val sb = StringBuilder()

    if (p.rules.isEmpty()) sb.append("No rules have been read from the guides yet.").append('\n')
    for (r in p.rules) {
      // The stance is upper-cased and the topic bracketed, so stance "must" with topic "tests"
      // heads the line as "MUST [tests]". Either part may be absent.
      val head = listOfNotNull(r.stance?.uppercase(), r.topic?.let { "[$it]" }).joinToString(" ")
      sb.append("- " + (if (head.isEmpty()) "" else "$head ") + read(r.statement) + (if (r.scope.isEmpty()) "" else " (applies to " + r.scope.joinToString(", ") + ")")).append('\n')
    }

    // The files the repository keeps for AI tools, listed with the rules.
    if (p.aiGuides.isNotEmpty()) {
      sb.append('\n').append("Files the repository keeps for AI tools (tool | kind | path): read one with read_file for its rules in full.").append('\n')
    }
    for (a in p.aiGuides) {
      // The title is added only when it differs from the path, so a guide titled by its own path
      // shows three columns.
      sb.append("- ${a.tool} | ${a.kind} | ${a.path}${if (a.title != a.path) " | ${a.title}" else ""}").append('\n')
    }

    return sb.toString().trimEnd()
  }

  private fun start(p: OverviewResponse): String {
    val sb = StringBuilder()

    if (p.contribute.isEmpty()) sb.append("No set-up, run or test command was found in the build files.").append('\n')
    // Steps are numbered from 1 in list order. The command, when present, is wrapped in backticks
    // before the citation.
    for ((i, s) in p.contribute.withIndex()) {
      sb.append("${i + 1}. ${s.text}${s.command?.let { " `$it`" } ?: ""}${at(s.evidence)}").append('\n')
    }

    if (p.config.isNotEmpty()) sb.append('\n').append("What to configure:").append('\n')
    // Each configuration line cites only its first piece of evidence.
    for (c in p.config) sb.append("- ${c.text}${at(c.evidence.firstOrNull())}").append('\n')

    return sb.toString().trimEnd()
  }
}
