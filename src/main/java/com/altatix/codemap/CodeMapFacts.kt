/*
 * Turns the code map held by CodeMapManager into plain-text answers for the workspace's
 * ProjectMapFacts questions: the architecture, a file's role, role search, summaries, start-here
 * text, change impact, domains and paths between files. The class keeps no state of its own; each
 * method asks the manager for the data it needs. When there is nothing to report, a method returns
 * either null or a fixed sentence that points to another tool. Otherwise it builds lines with
 * buildString and trims the last newline. The text states which parts a model wrote and which come
 * from static analysis, so a reader can weigh them.
 */
package com.altatix.codemap

import com.altatix.workspace.ProjectMapFacts

/**
 * The workspace's view of the code map, as plain strings.
 */
internal class CodeMapFacts(private val manager: CodeMapManager) : ProjectMapFacts {

    /**
     * Writes four sections in order: layers, modules with their outgoing calls, places to start
     * reading, and module cycles.
     */
    override suspend fun architecture(): String {
        val map = manager.current() ?: return "No folder is mapped yet."
        val layers = map.layers()
        // Only files in the "code" category are grouped, so the "Most depended on" names are code
        // files only, while the count printed beside them is layer.files from the layer itself.
        val byLayer = map.files.values.filter { it.category == "code" }.groupBy { map.layerOf(it) }
        val words = buildString {
            // If even one layer has "ai" evidence, the heading reads as model-named.
            val named = layers.any { it.evidence == "ai" }
            appendLine("Layers (" + (if (named) "named by a model from the folder tree and file summaries; the rest by path" else "by directory and file names") + "):")
            for (layer in layers) {
                val files = byLayer[layer.id].orEmpty()
                // Lists the four files with the highest fanIn in the layer; a layer with no code
                // files gets no "Most depended on" suffix.
                val counted = files.sortedByDescending { it.fanIn }
                val lead = counted.take(4).joinToString { it.path }
                appendLine("- " + layer.name + " (" + layer.files + " files): " + layer.description +
                    (if (lead.isNotEmpty()) " Most depended on: " + lead + "." else ""))
            }
            appendLine()
            appendLine("Modules (build units) and the modules they call (possible calls from static analysis, by count):")
            // Links are grouped by source module once. Each module then keeps only links with
            // calls above zero, sorted by count, top six: links of 10, 3 and 0 calls print as "B
            // 10, C 3".
            val outgoing = map.moduleLinks.groupBy { it.from }
            for (module in map.modules) {
                val links = outgoing[module].orEmpty().filter { it.calls > 0 }.sortedByDescending { it.calls }.take(6)
                val rendered = links.joinToString { map.moduleLabel(it.to) + " " + it.calls }
                // An empty module id prints as "root". The file count covers files of every
                // category, not just code.
                appendLine("- " + map.moduleLabel(module) + " (" + (module.ifEmpty { "root" }) + ", " + map.files.values.count { it.module == module } + " files)" +
                    (if (rendered.isNotEmpty()) " → " + rendered else ""))
            }
            appendLine()
            // Picks the five code files with the highest positive entryScore; files scoring zero
            // or less are never suggested.
            val start = map.files.values.filter { it.category == "code" && it.entryScore > 0 }.sortedByDescending { it.entryScore }.take(5)
            if (start.isNotEmpty()) appendLine("Where to start reading: " + start.joinToString { it.path })
            // Entries are taken in the map's own order, not sorted.
            for (entry in map.entries.take(5)) appendLine("- entry function " + entry.label + " (" + entry.file + ":" + entry.line + "): " + entry.why)
            if (map.moduleCycles.isNotEmpty()) appendLine("Modules that call each other in a circle: " +
                map.moduleCycles.joinToString("; ") { it.joinToString { label -> map.moduleLabel(label) } })
        }
        return words.trimEnd()
    }

    /**
     * Returns null when no map exists or the path is not in it.
     */
    override suspend fun fileRole(path: String): String? {
        val map = manager.current() ?: return null
        val file = map.files[path] ?: return null
        // If no layer matches the file's layer id, the raw id is printed and the evidence reads
        // "by path".
        val layer = map.layers().firstOrNull { it.id == map.layerOf(file) }
        val insight = manager.insight(path)
        return buildString {
            appendLine(path + ": " + file.category + ", " + file.lines + " lines, module " + map.moduleLabel(file.module) +
                ", layer " + (layer?.name ?: map.layerOf(file)) + " (" + (if (layer?.evidence == "ai") "named by a model" else "by path") + ").")
            // A stale summary is still shown here, marked as changed since, unlike summary() which
            // drops it.
            if (insight != null) appendLine("Summary written by a model" + (if (insight.stale) " (the file changed since)" else "") +
                ": " + insight.summary + " Tags: " + insight.tags.joinToString() + ".")
            // The same edge lists are split two ways, by calls and by references, so an edge with
            // both counts appears in both pairs.
            val outgoing = map.outgoing[path].orEmpty().filter { it.calls > 0 }.sortedByDescending { it.calls }
            val incoming = map.incoming[path].orEmpty().filter { it.calls > 0 }.sortedByDescending { it.calls }
            val refsOut = map.outgoing[path].orEmpty().filter { it.references > 0 }.sortedByDescending { it.references }
            val refsIn = map.incoming[path].orEmpty().filter { it.references > 0 }.sortedByDescending { it.references }
            // The count covers every callee but at most eight are named: nine callees print "Calls
            // into 9 files" with eight listed. Only a count of exactly one is singular.
            appendLine("Calls into " + outgoing.size + " file" + (if (outgoing.size == 1) "" else "s") + ": " +
                outgoing.take(8).joinToString { it.to + " (" + it.calls + ")" }.ifEmpty { "none" })
            appendLine("Called from " + incoming.size + " file" + (if (incoming.size == 1) "" else "s") + ": " +
                incoming.take(8).joinToString { it.from + " (" + it.calls + ")" }.ifEmpty { "none" })
            if (refsOut.isNotEmpty()) appendLine("Names the types of, or imports, " + refsOut.size + " file" +
                (if (refsOut.size == 1) "" else "s") + ": " + refsOut.take(8).joinToString { it.to + " (" + it.references + ")" })
            if (refsIn.isNotEmpty()) appendLine("Its types are named in " + refsIn.size + " file" +
                (if (refsIn.size == 1) "" else "s") + ": " + refsIn.take(8).joinToString { it.from + " (" + it.references + ")" })
            // Only direct callers with calls above zero count, so a test that only names the
            // file's types is not listed.
            val tests = incoming.map { it.from }.filter { map.files[it]?.category == "test" }
            if (tests.isNotEmpty()) appendLine("Tests that reach it: " + tests.joinToString())
            // Files scoring 3 or more are called a place to start reading.
            if (file.entryScore >= 3) appendLine("It looks like a place to start reading (entry score " + file.entryScore + ").")
        }.trimEnd()
    }

    override suspend fun findByRole(query: String, limit: Int): String {
        val hits = manager.search(query, limit)
        if (hits.isEmpty()) return when {
            // No hits means either that no file has been explained yet or that none matches.
            manager.explainStatus().filesDone == 0 ->
                "No file has a summary yet: the user has not run Explain this codebase on the map. Use search_code instead."
            else -> "No file's summary matches \"" + query + "\". Try other words, or search_code."
        }
        // The limit passed to the manager caps the hits; each hit takes one line.
        return "Files whose model-written summary or tags match \"" + query + "\" (leads to check, not facts):\n" +
            hits.joinToString("\n") { "- " + it.path + ": " + it.summary }
    }

    /**
     * Returns null for a stale summary as well as a missing one.
     */
    override suspend fun summary(path: String): String? = manager.insight(path)?.takeIf { !it.stale }?.summary

    override suspend fun startHere(section: String?): String? = StartHereText.of(manager.overview(), section)

    override suspend fun impact(symbolId: String?): String? {
        // Without an id, a missing report yields null. With an id, an unknown id yields an
        // explanatory sentence instead.
        val report = if (symbolId == null) manager.impact(null, null) ?: return null else manager.impactOf(symbolId)
            ?: return "No function with the id " + symbolId + " is in the index. Use an id exactly as find_symbol or an outline gave it."
        // With nothing changed, the answer is the label plus any notes, one per line.
        if (report.changed.isEmpty()) {
            return (listOf(report.label + ": nothing changed that the index knows.") + report.notes).joinToString("\n")
        }
        return buildString {
            appendLine(report.label + ". Possible calls from static analysis, three calls deep: not proof of every effect at run time.")
            appendLine()
            appendLine("Changed (" + report.changed.size + " files):")
            for (file in report.changed) appendLine("- " + file.path + " [" + file.layer + "]" +
                (if (file.functions.isEmpty()) "" else ": " + file.functions.joinToString(", ")))
            appendLine()
            appendLine("Reached by a call (" + report.affected.size + " files; the number is how many calls away):")
            // Sorting by level lists the nearest callers first. The line and "via" parts are
            // printed only when present.
            for (file in report.affected.sortedBy { it.level }) {
                appendLine("- " + file.level + " · " + file.path + (file.line?.let { ":$it" } ?: "") + " [" + file.layer + "]" +
                    (file.via?.let { " via $it" } ?: ""))
            }
            if (report.affected.isEmpty()) appendLine("- nothing in the index calls into what changed")
            appendLine()
            appendLine(if (report.tests.isEmpty()) "No test reaches what changed." else "Tests that reach it (" + report.tests.size + "): " + report.tests.joinToString(", "))
            // Per-layer totals are printed only if the report has any.
            if (report.layers.isNotEmpty()) appendLine("By layer: " + report.layers.joinToString("; ") { it.layer + ": " + it.changed + " changed, " + it.affected + " reached" })
            for (note in report.notes) appendLine(note)
        }.trimEnd()
    }

    override suspend fun domains(): String {
        val reading = manager.domains()
        // An empty domain list gets guidance toward the map and other tools rather than null.
        if (reading.domains.isEmpty()) return "No domains are mapped yet: the user can map them from the Codebase map " +
            "(Start here, What people do with it). Until then, describe_start_here has the domain's words from the docs, " +
            "and search_code finds the types."
        return buildString {
            appendLine("Domains as a model grouped the code's flows" + (if (reading.stale) " (the code has changed since)" else "") + ": a reading, not facts from the parser.")
            for (domain in reading.domains) {
                appendLine()
                appendLine("## " + domain.name)
                appendLine(domain.summary)
                if (domain.entities.isNotEmpty()) appendLine("Entities: " + domain.entities.joinToString(", "))
                // A cited file may carry a line; a rule without a file says "no line cited".
                for (rule in domain.rules) appendLine("- Rule: " + rule.text +
                    (rule.file?.let { " (" + it + (rule.line?.let { line -> ":$line" } ?: "") + ")" } ?: " (no line cited)"))
                for (flow in domain.flows) appendLine("- Flow: " + flow.name)
                if (domain.interactions.isNotEmpty()) appendLine("Works with: " + domain.interactions.joinToString("; "))
            }
            // The manager's messages are appended after all domains.
            for (note in reading.message) appendLine(note)
        }.trimEnd()
    }

    override suspend fun path(from: String, to: String): String {
        val path = manager.path(from, to)
        // A chain of fewer than two files is not a path. The manager's note is preferred; if there
        // is none, a default sentence is used.
        if (path == null || path.files.size < 2) {
            return path?.note ?: ("No chain of calls or type references leads from " + from + " to " + to + " in the index.")
        }
        // Steps count the hops between files, so three files give "2 steps", numbered 1 to 3.
        val steps = path.files.size - 1
        return "From " + from + " to " + to + ", " + steps + " step" +
            (if (steps == 1) "" else "s") + " (each file calls into, or names a type of, the next):\n" +
            path.files.mapIndexed { i, file -> "${i + 1}. $file" }.joinToString("\n")
    }
}
