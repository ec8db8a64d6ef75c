/*
 * Turns a code map and a list of domains with their flows into structural knowledge entries.
 * `entries` runs four separate passes in a fixed order and joins their results: module cycles, the
 * largest file cycles, heavily used code files that no test calls, and one entry per domain flow.
 * The three `gotcha` passes go through the shared `entry` builder, which asks `Staleness.anchors`
 * for anchors based on the statements' evidence. Flow entries build their own anchors from the
 * entry point and the steps. `staleFlows` affects only the hash on a flow's entry anchor, and
 * nothing is kept between calls.
 */
package com.altatix.codemap.knowledge

import com.altatix.client.response.MapDomain
import com.altatix.client.response.MapFlow
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapLink
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement

/**
 * Builds structural [KnowledgeEntry] candidates straight from the code map.
 *
 * Two kinds come out of here:
 * - `gotcha`, a structural fact about the code (module cycles, file cycles,
 *   heavily used code that no test reaches),
 * - `flow`, one entry per domain flow, anchored at its entry point and steps.
 */
object Harvest {
    private const val MAX_FILE_CYCLES = 3
    private const val MAX_HUBS = 5
    /**
     * Minimum `fanIn`, inclusive, for a code file to count as a hub.
     */
    private const val HUB_FAN_IN = 5
    /**
     * How many file names a file-cycle statement spells out before summing up the rest.
     */
    private const val NAMED = 4

    fun entries(
        map: CodeMap,
        domains: List<MapDomain>,
        staleFlows: Set<String>,
    ): List<KnowledgeEntry> =
        buildList {
            // The result keeps this order, so module cycles always come first and flows come last.
            addAll(moduleCycles(map))
            addAll(fileCycles(map))
            addAll(untestedHubs(map))
            addAll(flows(map, domains, staleFlows))
        }

    /** One entry per module-level dependency cycle. */
    private fun moduleCycles(map: CodeMap): List<KnowledgeEntry> =
        map.moduleCycles.mapIndexed { i, cycle ->
            val labels = cycle.map { map.moduleLabel(it) }
            // Number ids from one, so the first cycle gets `gotcha-module-cycle-1`.
            val cycleSet = cycle.toSet()
            // Evidence comes only from module links with both ends inside this cycle. Links
            // without any example are dropped by `mapNotNull`, so the evidence list can be empty.
            val evidence = map.moduleLinks
                .filter { it.from in cycleSet && it.to in cycleSet }
                .mapNotNull { it.site() }
            // The scope is whichever module the cycle lists first.
            entry(
                map = map,
                id = "gotcha-module-cycle-${i + 1}",
                kind = "gotcha",
                title = "${labels.joinToString(" ⇄ ") { "`$it`" }} depend on each other",
                statements = listOf(
                    SummaryStatement(
                        text = labels.joinToString(", ") { "`$it`" } +
                            " call into each other in a circle, so none of them can change or be built alone.",
                        evidence = evidence,
                    ),
                ),
                scope = cycle.first(),
            )
        }

    /** The largest file-level cycles, capped at [MAX_FILE_CYCLES]. */
    private fun fileCycles(map: CodeMap): List<KnowledgeEntry> =
        map.fileCycles
            .sortedByDescending { it.size }
            .take(MAX_FILE_CYCLES)
            .mapIndexed { i, cycle ->
                val names = cycle
                    .sortedByDescending { map.files[it]?.fanIn ?: 0 }
                    .take(NAMED)
                    .joinToString(", ") { "`${it.substringAfterLast('/')}`" }
                // For a cycle of 6 files, the four with the highest `fanIn` are named and this
                // adds " and 2 more". At 4 files or fewer it stays empty.
                val more = if (cycle.size > NAMED) " and ${cycle.size - NAMED} more" else ""
                val cycleSet = cycle.toSet()
                // Only links that really call, with `calls > 0`, count as evidence. `distinctBy`
                // keeps the first such link from each source file, so one file never gives more
                // than one site.
                val evidence = map.fileLinks
                    .filter { it.from in cycleSet && it.to in cycleSet && it.calls > 0 }
                    .distinctBy { it.from }
                    .mapNotNull { it.site() }
                // The scope is the module of the cycle's first file, or empty when that file is
                // missing from `map.files`.
                entry(
                    map = map,
                    id = "gotcha-file-cycle-${i + 1}",
                    kind = "gotcha",
                    title = "${cycle.size} files call each other in a circle",
                    statements = listOf(
                        SummaryStatement(
                            text = "$names$more call each other in a circle: a change to one can come back round to it.",
                            evidence = evidence,
                        ),
                    ),
                    scope = map.files[cycle.first()]?.module.orEmpty(),
                )
            }

    /** Heavily used code files that no test file calls into; skipped when the
        map has no test files at all. */
    private fun untestedHubs(map: CodeMap): List<KnowledgeEntry> {
        // Without any test file, every hub would look untested, so the whole check is skipped.
        val hasTests = map.files.values.any { it.category == "test" }
        if (!hasTests) return emptyList()
        // A hub is a `code` file with `fanIn` of at least 5 and no incoming link from a `test`
        // file. Callers that are missing from `map.files` do not count as tests. At most the 5
        // most used hubs are kept.
        val hubs = map.files.values
            .filter { f ->
                f.category == "code" &&
                    f.fanIn >= HUB_FAN_IN &&
                    map.incoming[f.path].orEmpty().none { map.files[it.from]?.category == "test" }
            }
            .sortedByDescending { it.fanIn }
            .take(MAX_HUBS)
        // With no hubs, no entry is emitted at all, rather than an entry with no statements.
        if (hubs.isEmpty()) return emptyList()

        // Each statement cites the whole file as its evidence. `coerceAtLeast(1)` turns a file
        // with 0 lines into the range 1 to 1.
        val statements = hubs.map { f ->
            SummaryStatement(
                text = "`${f.path.substringAfterLast('/')}` is used by ${f.fanIn} files, and no test calls into it.",
                evidence = listOf(
                    SummaryEvidence(
                        file = f.path,
                        startLine = 1,
                        endLine = f.lines.coerceAtLeast(1),
                        name = f.path.substringAfterLast('/'),
                    ),
                ),
            )
        }
        // All hubs share one entry under a fixed id, so there is never more than one such entry
        // per call.
        return listOf(
            entry(
                map = map,
                id = "gotcha-untested-hubs",
                kind = "gotcha",
                title = "Much depends on code no test reaches",
                statements = statements,
            ),
        )
    }

    /**
     * One `flow` entry per [MapFlow], anchored at its entry point and at each
     * of its steps.
     */
    private fun flows(
        map: CodeMap,
        domains: List<MapDomain>,
        staleFlows: Set<String>,
    ): List<KnowledgeEntry> =
        domains.flatMap { domain ->
            domain.flows.map { flow ->
                val entry = SummaryEvidence(
                    file = flow.file,
                    startLine = flow.line,
                    endLine = flow.line,
                    name = flow.entryLabel,
                )
                // Step anchors carry the current hash of each step's file, or null when that file
                // is missing from the map. Unlike the entry anchor, they are never marked stale.
                val stepAnchors = flow.steps.map { step ->
                    Anchor(step.file, step.line, step.line, step.name, map.files[step.file]?.hash)
                }
                // A flow id `Checkout` gives the entry id `flow-checkout`.
                val id = "flow-${flow.id.lowercase()}"
                // A stale flow gets the marker hash "changed" instead of the
                // entry file's live hash, so its entry anchor reads as changed.
                val hash = when {
                    flow.id in staleFlows -> "changed"
                    else -> map.files[flow.file]?.hash
                }
                // This is built directly rather than through `entry`, so the anchors are the entry
                // point followed by the steps in order, not anchors worked out from evidence. An
                // empty summary falls back to naming the entry label.
                KnowledgeEntry(
                    id = id,
                    kind = "flow",
                    title = flow.name,
                    scope = domain.name,
                    origin = "structural",
                    anchors = listOf(
                        Anchor(flow.file, flow.line, flow.line, flow.entryLabel, hash),
                    ) + stepAnchors,
                    statements = listOf(
                        SummaryStatement(
                            text = flow.summary.ifEmpty {
                                "Starts at `${flow.entryLabel}`."
                            },
                            evidence = listOf(entry),
                        ),
                    ),
                )
            }
        }

    /** One citable call site for a link, preferring call examples over reference examples. */
    private fun MapLink.site(): SummaryEvidence? =
        (examples.firstOrNull() ?: referenceExamples.firstOrNull())
            ?.let { SummaryEvidence(it.file, it.line, it.line, "${it.caller} → ${it.callee}") }

    /**
     * Shared builder for the `gotcha` entries. It fixes `origin` to `structural` and gets the
     * anchors from `Staleness.anchors` over the statements, so anchors follow whatever evidence
     * the statements cite. The scope defaults to empty, as for the hubs entry.
     */
    private fun entry(
        map: CodeMap,
        id: String,
        kind: String,
        title: String,
        statements: List<SummaryStatement>,
        scope: String = "",
    ): KnowledgeEntry =
        KnowledgeEntry(
            id = id,
            kind = kind,
            title = title,
            scope = scope,
            origin = "structural",
            statements = statements,
            anchors = Staleness.anchors(map, statements),
        )
}
