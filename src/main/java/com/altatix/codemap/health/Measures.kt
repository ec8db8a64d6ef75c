/*
 * Turns a CodeMap into four health cards, each scoring one structural problem between 0 and 1 with
 * a count, evidence entries and a suggested step. `of` keeps only code files, returns no cards
 * when there are none, and passes the module and file counts to the two cycle measures. Layer
 * order and hubs read the map directly. Every card passes through `card`, which prefixes the id,
 * clamps the value and drops the suggestion when nothing was found.
 */
package com.altatix.codemap.health

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapLink

// Codebase health measures computed from CodeMap data: cycles between
// modules and between files, calls against the layers' order, and hub files.
object Measures {
    const val MEASURE = "measure"

    // Layers recognized by file-name suffix: SUFFIXES[i] lists the suffixes
    // of the layer RANKS[i]. A lower index is a higher layer.
    private val RANKS = listOf("handler", "service", "repository")
    private val SUFFIXES = listOf(
        listOf("Controller", "Route", "Routes", "Router", "Endpoint", "Resource"),
        listOf("Service", "UseCase", "Interactor"),
        listOf("Repository", "Dao"),
    )

    // A hub is a code file that both has a high fan-in and is long.
    private const val HUB_FAN_IN = 15
    private const val HUB_LINES = 400

    private const val HUB_SHARE = 100 // at most one hub per this many code files

    // Multiplier on the share of offenders, so that a small share already lowers the value.
    private const val SPREAD = 10.0

    fun of(map: CodeMap): List<HealthCard> {
        val files = map.files.values.filter { it.category == "code" }
        if (files.isEmpty()) return emptyList()
        // Counts distinct modules among code files only, so it is the denominator for the
        // module-cycle share.
        val modules = files.map { it.module }.toSet().size
        return listOf(
            moduleCycles(map, modules),
            fileCycles(map, files.size),
            layerOrder(map),
            hubs(map),
        )
    }

    // Evidence is every calling link whose two ends lie in the same cycle.
    private fun moduleCycles(map: CodeMap, modules: Int): HealthCard {
        // Quick membership set, so that only links whose two ends are both in some cycle go on to
        // the per-cycle scan.
        val cyclic = map.moduleCycles.flatten().toSet()
        // Links without calls are skipped, and two cyclic modules count only when one cycle holds
        // both, not when they sit in two separate cycles.
        val links = map.moduleLinks.filter {
            it.calls > 0 && it.from in cyclic && it.to in cyclic &&
                map.moduleCycles.any { c -> it.from in c && it.to in c }
        }
        // Unlike the other shares, this one is not multiplied by SPREAD: 2 cyclic modules out of 8
        // give 1 - 0.25 = 0.75.
        return card(
            "module-cycles",
            "Cycles between modules",
            "Two modules that call each other can't be changed, tested or understood apart, " +
                "and every agent change in one ripples into the other.",
            count = map.moduleCycles.size,
            value = 1.0 - cyclic.size.toDouble() / modules.coerceAtLeast(1),
            evidence = links.map { example(it, "${map.moduleLabel(it.from)} → ${map.moduleLabel(it.to)}") },
            add = "Move what both sides need into a module both depend on, then add a boundary rule so the cycle can't come back.",
        )
    }

    private fun fileCycles(map: CodeMap, files: Int): HealthCard {
        val cyclic = map.fileCycles.flatten().toSet()
        // With SPREAD, 3 cyclic files out of 100 give 1 - 0.03 × 10 = 0.7, and a share of 10% or
        // more is clamped to 0.
        return card(
            "file-cycles",
            "Cycles between files",
            "Files that call each other in a circle are one unit in disguise: " +
                "an agent changing one has to read them all.",
            count = map.fileCycles.size,
            value = 1.0 - cyclic.size.toDouble() / files.coerceAtLeast(1) * SPREAD,
            evidence = map.fileCycles.map { cycle ->
                HealthEvidence(
                    cycle.first(),
                    null,
                    "${cycle.joinToString(" → ") { it.substringAfterLast('/') }} → ${cycle.first().substringAfterLast('/')}",
                )
            },
            add = "Break each circle: the one call that goes back up is usually a callback or an event in disguise.",
        )
    }

    private fun layerOrder(map: CodeMap): HealthCard {
        // Only calls between two different recognized layers count.
        val calls = map.callLinks.mapNotNull { link ->
            val from = rank(link.from)
            val to = rank(link.to)
            // A pair maps to null when either end has no recognized layer or both ends share one,
            // so neither adds to the denominator.
            if (from == null || to == null || from == to) null else Triple(link, from, to)
        }
        // Lower index means higher layer, so a call from repository (2) to handler (0) is
        // inverted. A call from handler (0) straight to repository (2), skipping a layer, is not.
        val inverted = calls.filter { (_, from, to) -> from > to }
        // For example, 5 inverted calls out of 100 counted calls give 1 - 0.05 × 10 = 0.5.
        return card(
            "layer-order",
            "Calls against the layers' order",
            "When a repository calls a controller, the layers stop meaning anything, " +
                "and an agent learns there are no rules.",
            count = inverted.size,
            value = 1.0 - inverted.size.toDouble() / calls.size.coerceAtLeast(1) * SPREAD,
            evidence = inverted.map { (link, from, to) ->
                example(
                    link,
                    "${RANKS[from]} → ${RANKS[to]}: ${link.from.substringAfterLast('/')} " +
                        "calls ${link.to.substringAfterLast('/')}",
                )
            },
            add = "Turn each call around (the higher layer passes what is needed down), then add an architecture test for the order.",
        )
    }

    // Index of the layer whose suffix ends the file name without being the
    // whole name, or null when no layer matches.
    private fun rank(path: String): Int? {
        // Cuts at the first dot, so "UserService.test.kt" gives "UserService", which ranks 1.
        val name = path.substringAfterLast('/').substringBefore('.')
        // Lists are tried in RANKS order and the first match wins. A file named exactly
        // "Service.kt" matches nothing, because the name equals the suffix.
        return SUFFIXES.indexOfFirst { suffixes ->
            suffixes.any { name.endsWith(it) && name != it }
        }.takeIf { it >= 0 }
    }

    private fun hubs(map: CodeMap): HealthCard {
        val files = map.files.values.filter { it.category == "code" }
        // Ordered by fan-in times length, so the heaviest hub is listed first in the evidence.
        val hubs = files
            .filter { it.fanIn >= HUB_FAN_IN && it.lines >= HUB_LINES }
            .sortedByDescending { it.fanIn * it.lines }
        // The allowance is one hub per HUB_SHARE code files, with a floor of 1.
        val allowed = (files.size / HUB_SHARE).coerceAtLeast(1)
        // Up to the allowance the value is 1. With 250 files the allowance is 2, so 3 hubs give 1
        // - (1.5 - 1) = 0.5, and 4 or more give 0.
        return card(
            "hub-files",
            "Hub files",
            "A long file everything depends on is where agents add one more thing, " +
                "and every change there ripples furthest.",
            count = hubs.size,
            value = 1.0 - (hubs.size.toDouble() / allowed - 1.0).coerceAtLeast(0.0),
            evidence = hubs.map {
                HealthEvidence(it.path, null, "${it.fanIn} files depend on it · ${it.lines} lines")
            },
            add = "Split each hub by what its callers use it for.",
        )
    }

    private fun example(link: MapLink, text: String): HealthEvidence {
        // When the link has an example call, the evidence points at that call's file and line.
        // Otherwise it points at the link's source with no line.
        val call = link.examples.firstOrNull()
        return if (call != null) HealthEvidence(call.file, call.line, text)
        else HealthEvidence(link.from, null, text)
    }

    /**
     * Clamps the value to 0..1 and keeps the suggestion only when the count is above zero.
     */
    private fun card(
        id: String,
        title: String,
        prevents: String,
        count: Int,
        value: Double,
        evidence: List<HealthEvidence>,
        add: String,
    ) = HealthCard(
        id = "$MEASURE:$id",
        kind = MEASURE,
        layer = HealthLayerKind.CODEBASE.id,
        project = ".",
        title = title,
        prevents = prevents,
        value = value.coerceIn(0.0, 1.0),
        count = count,
        evidence = evidence,
        add = add.takeIf { count > 0 },
    )
}
