/*
 * Renders a health response as plain markdown-style text for a chat agent to read. overview builds
 * the full report: a header score, layer and project summary lines, an optional first step, notes,
 * agent guides and the person's inputs, then the cards, filtered and grouped under layer and
 * project headings. card renders one card with its evidence and fix. Both go through the private
 * line formatter, so a card reads the same in the list and on its own. No state is kept between
 * calls.
 */
package com.altatix.codemap.health.chat

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthLayer
import com.altatix.client.response.HealthProject
import com.altatix.client.response.HealthResponse
import java.time.Instant

object HealthText {
    fun overview(
        health: HealthResponse,
        layer: String? = null,
        project: String? = null,
    ): String =
        buildString {
            // Maps project id to display name; with duplicate ids associate keeps the last, and
            // project headings fall back to the raw id when absent.
            val names = health.projects.associate { it.id to it.name }
            append(
                "# Code health: ${health.score?.let { "$it of 100" } ?: "no score"}" +
                    " (from ${health.layersKnown} of 5 layers), checked ${Instant.ofEpochMilli(health.computedAt)}\n",
            )
            append("Layers: ${health.layers.joinToString(" · ") { layerLine(it) }}\n")
            append("Projects: ${health.projects.joinToString(" · ") { projectLine(it) }}\n")
            // The first step prints only when its id matches a card; an unmatched id prints
            // nothing.
            health.firstStep?.let { id ->
                health.cards.firstOrNull { it.id == id }?.let {
                    append("First step: ${it.id} · ${it.title} · ${it.add ?: ""}\n")
                }
            }
            if (health.notes.isNotEmpty()) {
                append("Not counted: ${health.notes.joinToString(" ")}\n")
            }
            if (health.agentGuides.isNotEmpty()) {
                append(
                    "What the repository tells coding agents: " +
                        "rules, skills, agents, commands (read them with read_file during a scan):\n",
                )
                for (guide in health.agentGuides) {
                    append("- ${guide.path} (${guide.tool} ${guide.kind}: ${guide.title})\n")
                }
            }
            if (health.inputs.isNotEmpty()) {
                append("The person's inputs (take them as true):\n")
                for (input in health.inputs) append("- ${input.text}\n")
            }
            // A null filter matches everything; when both are given a card must match both, e.g.
            // layer "tests" with project null keeps every tests card.
            val cards =
                health.cards.filter { card ->
                    (layer == null || card.layer == layer) && (project == null || card.project == project)
                }
            if (cards.isEmpty()) append("\nNo card matches.\n")
            // groupBy keeps the order in which layers and projects first appear among the cards,
            // not the order of health.layers.
            for ((layerId, cardsInLayer) in cards.groupBy { it.layer }) {
                append("\n## ${health.layers.firstOrNull { it.id == layerId }?.name ?: layerId}\n")
                for ((projectId, cardsInProject) in cardsInLayer.groupBy { it.project }) {
                    append("### ${names[projectId] ?: projectId}\n")
                    for (card in cardsInProject) append("- ${line(card)}\n")
                }
            }
            append("\nRead one card's evidence and fix with read_health(card).")
        }

    fun card(card: HealthCard): String =
        buildString {
            append(line(card)).append('\n')
            append("Prevents: ${card.prevents}\n")
            append("Evidence:\n")
            for (ev in card.evidence) {
                // Found evidence shows file:line when a line is known; missing evidence says where
                // it was looked for.
                if (ev.found) {
                    append("  - ${ev.file}${ev.line?.let { ":$it" } ?: ""}: ${ev.text}\n")
                } else {
                    append("  - looked in ${ev.file}, not there: ${ev.text}\n")
                }
            }
            // The fix line prints only when add is set, labelled "To reach X" when next is set,
            // otherwise "To fix".
            card.add?.let { append("To ${card.next?.let { "reach $it" } ?: "fix"}: $it\n") }
        }

    private fun line(card: HealthCard): String {
        // Guardrail cards show their stage and next stage; other kinds show a count, with null
        // shown as 0.
        val state =
            if (card.kind == "guardrail") {
                "${card.stage}${card.next?.let { " (next: $it)" } ?: ""}"
            } else {
                "${card.count ?: 0} found"
            }
        val ruling =
            card.ruling?.let {
                " · ${it.verdict}${it.by?.let { who -> " by $who" } ?: ""}" +
                    "${it.note?.let { note -> ": $note" } ?: ""}" +
                    if (it.lookAgain) " (evidence changed: look again)" else ""
            } ?: ""
        // The value always has two decimals, so 0.5 prints as 0.50.
        return "${card.id} · ${card.kind} · ${card.title} · $state · value ${"%.2f".format(card.value)}" +
            "${if (card.counts) "" else " · not counted"}$ruling"
    }

    /**
     * A layer with a null score prints "unknown" instead of a number.
     */
    private fun layerLine(l: HealthLayer) = "${l.name} ${l.score?.let { "%.2f".format(it) } ?: "unknown"} ${l.verdict} (${l.solid} of ${l.total} in place, weight ${l.weight})"

    private fun projectLine(p: HealthProject) = "${p.name} [${p.id}] (${p.ecosystem}, ${p.lines} lines) ${p.score ?: "-"}"
}
