package com.altatix.codemap.health.findings

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.CodeMap
import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.catalog.WeedCatalog

/**
 * Turns findings into health cards.
 *
 * One [WEED] card per weed a pattern caught, per project. The card names the
 * weed (`prevents`) and the fix (`add`).
 *
 * One [MEASURE] card per rule of the repository's own linter, one for the
 * secrets, and one for the risky findings no weed claimed.
 */
object FindingCards {

    /**
     * Weed cards sorted by project and then by count, rule cards by count, and
     * the secrets and analyzer cards last.
     */
    fun cards(findings: List<CodeFinding>, projects: List<ProjectFiles>, map: CodeMap): List<HealthCard> {
        // At least 1, so the rule and analyzer densities never divide by zero. It is also the base
        // for weed findings no project owns.
        val total = projects.sumOf { it.lines }.coerceAtLeast(1)
        // The root project "." never owns a finding through owner(). Findings outside every other
        // project fall back to "." below.
        val apps = projects.filter { it.id != "." }

        // Filled while the weed cards are built, so it is complete before the risky filter reads
        // it. A finding that matches several weeds appears on each of their cards.
        val claimed = HashSet<CodeFinding>()
        val weeds = WeedCatalog.ALL.flatMap { weed ->
            val found = findings.filter { it.code(map) && it.file.let(map.files::get).let { f ->
                f?.language in weed.languages && (it.rule in weed.rules || it.rule == weed.patternRule)
            } }
            claimed += found
            // Each weed gets one card per owning project. Unowned findings share the "." card,
            // scored against the total lines.
            found.groupBy { owner(apps, it.file)?.id ?: "." }.map { (project, mine) ->
                val lines = apps.firstOrNull { it.id == project }?.lines ?: total
                // Findings per thousand lines of the owning project.
                val density = 1000.0 * mine.size / lines.coerceAtLeast(1)
                // For example, 3 findings in a 2000-line project give 1.5 per thousand, so the
                // value is 1 − 1.5/5 = 0.7. At 5 or more per thousand the value is 0.
                HealthCard(
                    id = "weed:${weed.id}@$project",
                    kind = WEED,
                    layer = HealthLayerKind.CODEBASE.id,
                    project = project,
                    title = weed.title,
                    prevents = weed.prevents,
                    value = (1.0 - density / LIMIT).coerceIn(0.0, 1.0),
                    count = mine.size,
                    evidence = evidence(mine),
                    add = weed.add,
                )
            }
        }

        val secrets = findings.filter { it.analyzer == "secrets" }
        val linter = findings.filter { it.analyzer == "linter" }
        // Blockers and concerns in code that no weed claimed.
        val risky = findings.filter {
            // Secrets and linter findings have their own cards. Findings a weed claimed are left
            // out so they are not counted twice.
            it.analyzer !in setOf("secrets", "linter") && it !in claimed && it.severity in RISKY && it.code(map)
        }

        // One card per rule of the repository's own linter.
        val rules = linter.groupBy { it.rule }.map { (rule, mine) ->
            HealthCard(
                id = "rule:$rule", kind = MEASURE, layer = HealthLayerKind.CODEBASE.id, project = ".",
                title = mine.first().title,
                prevents = "What this repository's own rule `$rule` (.wtfcode/lint) says its code must not do.",
                value = (1.0 - 1000.0 * mine.size / total / LIMIT).coerceIn(0.0, 1.0), count = mine.size,
                evidence = evidence(mine),
                add = "Fix each one, or change the rule in the Linter if it flags what it should not.",
            )
        }
        // The secrets card is all or nothing: one secret scores 0. One risky finding per 1000
        // total lines scores 0.5.
        val measures = listOf(
            HealthCard(
                id = "measure:secrets", kind = MEASURE, layer = HealthLayerKind.VERIFICATION.id, project = ".",
                title = "Secrets in the code",
                prevents = "A key pasted into a fixture or a config is pushed, and stays in the history after it is deleted.",
                value = if (secrets.isEmpty()) 1.0 else 0.0, count = secrets.size, evidence = evidence(secrets),
                add = if (secrets.isEmpty()) null
                else "Rotate each key, move it to the environment, and add gitleaks to CI so the next one is stopped.",
            ),
            HealthCard(
                id = "measure:analyzer-findings", kind = MEASURE, layer = HealthLayerKind.CODEBASE.id, project = ".",
                title = "Risky code the analyzers flag",
                prevents = "SQL or shell built from strings, TLS checks switched off, request data reaching `eval`: what an agent copies along with the code around it.",
                value = (1.0 - 1000.0 * risky.size / total / RISKY_LIMIT).coerceIn(0.0, 1.0), count = risky.size,
                evidence = evidence(risky),
                add = if (risky.isEmpty()) null else "Fix each one, then turn the rule that found it on in CI so no new one lands.",
            ),
        )

        // Count is negated so that within a project the largest weed comes first. A null count
        // sorts as 0.
        return weeds.sortedWith(compareBy({ it.project }, { -(it.count ?: 0) })) +
            rules.sortedByDescending { it.count ?: 0 } +
            measures
    }

    /** Whether the map files this finding's file as code. */
    private fun CodeFinding.code(m: CodeMap?): Boolean = m?.files?.get(file)?.category == "code"

    private fun evidence(found: List<CodeFinding>): List<HealthEvidence> =
        found.sortedWith(compareBy({ it.file }, { it.line })).map {
            // ast-grep's text stands alone; other analyzers get their title in front.
            val text = if (it.analyzer == "astgrep") it.text else "${it.title}: ${it.text}"
            HealthEvidence(it.file, it.line, text)
        }

    /** The deepest project that holds a file; among equals, the one with more lines. */
    private fun owner(apps: List<ProjectFiles>, file: String): ProjectFiles? =
        apps.filter { it.holds(file) }.maxWithOrNull(compareBy({ it.depth(file) }, { it.lines }))

    /** Findings per thousand lines at which a weed or rule card scores zero. */
    private const val LIMIT = 5.0

    /** Severities that put a finding no weed claimed on the analyzer card. */
    private val RISKY = setOf("blocker", "concern")

    /** Findings per thousand lines at which the analyzer card scores zero. */
    private const val RISKY_LIMIT = 2.0

    // Card kinds.
    const val WEED = "weed"
    const val MEASURE = "measure"
}
