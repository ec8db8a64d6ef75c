/*
 * Supplies the architecture part of a codebase overview: model instructions with the JSON line
 * shapes to return, fact items sent alongside them, and parsing that keeps only grounded answers.
 * items turns the MAP fact into a layer line and a capped list of module links grouped by caller.
 * parse checks the model's links and app descriptions against the apps and externals in
 * check.built and the evidence ReplyCheck resolves. namesOf, owns and ownerOf let a link be
 * accepted only when its ends, the cited file's owning app and its label agree with the cited
 * lines.
 */
package com.altatix.codemap.overview.read

import com.altatix.ai.ModelJson
import com.altatix.client.response.OverviewLink
import com.altatix.codemap.MapLink
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OverviewFacts
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin

import tools.jackson.databind.JsonNode

internal class ArchitectureReader : OverviewReader {
    override val part = "architecture"
    override val heading = "Deployment and architecture notes"
    override val showsStack = true
    override val writes = listOf(
        Line("style.summary", Origin.READ, part),
        Line("apps.role", Origin.WORDED, part),
        Line("apps.what", Origin.WORDED, part),
        Line("links", Origin.READ, part),
    )
    /**
     * The three "in" values shown here (style, apps, links) are the keys parse reads back, so
     * renaming one on either side silently drops that section.
     */
    override val instructions = """
        You explain the shape of a codebase to a new engineer: its apps (found from build files, with their stacks and
        HTTP routes), the outside services they use, how its modules call each other, and its deployment and
        architecture notes. The lines to write:
        {"in":"style","text":"…","evidence":["F1:4-9"]}
        {"in":"apps","id":"<app id from the list>","role":"<2 to 5 words: the HTTP API, the admin dashboard>","what":"<one plain sentence>","evidence":["F4:1-6"]}
        {"in":"links","from":"<app id>","to":"<app id or ext:id>","label":"<REST, WebSocket, gRPC, queue, SQL, webhooks…>","evidence":["F2:30-33"]}
        - style: 1 to 3 sentences: monolith or services, how every client app in the list reaches it (name each kind:
          web, mobile, desktop), where data lives, what runs in the background, how it is deployed.
        - apps: each app whose files say what it is for: its role and what it does for its users or for the other apps, in
          plain words, citing the lines that say so. Leave an app out when nothing shown describes it; never write that
          something is not described.
        - links: how apps talk to each other and to outside services at run time, only where the cited lines name both,
          or are in one app's own file and name the other. The label is a word those lines use.
          Never infer a connection from what an app is: a marketing site calls nothing unless a file shows it does.
    """.trimIndent() + "\n" + Grounding.RULES

    override fun sources(found: OverviewSources.Found) = found.architecture

    override fun items(facts: Facts): List<String> = buildList {
        // No MAP fact means no items at all, not even the layer line.
        val map = facts.find(OverviewFacts.MAP) ?: return@buildList
        // The layers of the code, from where its files are.
        val layers = map.layers()
        if (layers.isNotEmpty()) {
            add(
                "Layers of the code, from where its files are: ${
                    layers.joinToString(separator = ", ") { it.name }
                }.",
            )
        }
        // Self-links and links with zero calls are removed before counting, so a module never
        // appears among its own callees and the "weaker" count excludes them.
        val links = map.moduleLinks.filter { it.calls > 0 && it.from != it.to }
        // Kept links are ordered with ArchitectureReaderItemsInlinedSortedByDescendingClosure and
        // cut to MODULE_LINKS; for example, 75 qualifying links give 60 lines' worth and a note
        // that 15 are not listed.
        val shown = links.sortedWith(ArchitectureReaderItemsInlinedSortedByDescendingClosure()).take(MODULE_LINKS)
        if (shown.isNotEmpty()) {
            // The strongest module links, grouped by the calling module.
            add("Module links found in the code (a module → the modules it calls):")
            // Callers are ordered by module key and callee labels are sorted below, so the same
            // map always yields the same text.
            val byFrom = shown.groupBy(MapLink::from).toSortedMap()
            for ((from, to) in byFrom) {
                val caller = map.moduleLabel(from)
                val labels = to.map { map.moduleLabel(it.to) }
                add("- $caller → ${labels.sorted().joinToString(", ")}")
            }
            if (links.size > shown.size) {
                add("(${links.size - shown.size} weaker module links are not listed.)")
            }
        }
    }

    override fun parse(reply: JsonNode, check: ReplyCheck): OverviewExplainer.Explanation {
        val built = check.built
        val appIds = built.apps.map { it.id }.toSet()
        // A link may end at an app or at an external written as "ext:" plus its id, but it may
        // only start at an app.
        val ends = appIds + built.externals.map { "ext:${it.id}" }
        val links = ModelJson.array(reply, "links").mapNotNull { n ->
            val from = ModelJson.string(n, "from")?.takeIf(appIds::contains) ?: return@mapNotNull null
            val to = ModelJson.string(n, "to")?.takeIf { it in ends && it != from } ?: return@mapNotNull null
            val label = check.line(n, "label", Grounding.LABEL_GUARD) ?: return@mapNotNull null
            val at = check.evidence(n["evidence"]) ?: return@mapNotNull null
            // At least one end must be named by the cited lines; an end they do not name must own the cited file
            val lines = check.cited(at).lowercase()
            val namesFrom = namesOf(from, built).any { ReplyCheck.mentions(lines, it) }
            val namesTo = namesOf(to, built).any { ReplyCheck.mentions(lines, it) }
            val ownsFrom = namesFrom || owns(from, at.file, built)
            val ownsTo = namesTo || owns(to, at.file, built)
            if ((!namesFrom && !namesTo) || !ownsFrom || !ownsTo) return@mapNotNull null
            // A file owned by a third app cannot show this link
            val owner = ownerOf(at.file, built)
            // A file outside every app directory has a null owner and does not block the link.
            if (owner != null && owner != from && owner != to) return@mapNotNull null
            // The label must be a word the cited lines carry (REST, gRPC)
            if (ReplyCheck.words(label).none { it in lines }) return@mapNotNull null
            OverviewLink(from, to, label, "ai", at)
        }.distinctBy { it.from to it.to }
        val aiApps = ModelJson.array(reply, "apps").mapNotNull { n ->
            val id = ModelJson.string(n, "id")?.takeIf(appIds::contains) ?: return@mapNotNull null
            // An app entry is dropped when its sentence fails the statement check or is longer
            // than WHAT_GUARD, whereas a rejected role only becomes an empty string.
            val what = check.statement(n, "what")?.takeIf { it.text.length <= Grounding.WHAT_GUARD } ?: return@mapNotNull null
            OverviewExplainer.AppWords(id, check.line(n, "role", Grounding.ROLE_GUARD).orEmpty(), what.text, what.evidence)
        }.distinctBy(OverviewExplainer.AppWords::id)
        return OverviewExplainer.Explanation(
            style = check.statements(reply, "style", Grounding.MAX_STYLE),
            apps = aiApps,
            links = links,
        )
    }

    /** The words an end of a link can go by: its name and its directory or id, lowercased. */
    private fun namesOf(end: String, built: OverviewBuilder.Built): List<String> {
        // Externals go by name and id, apps by name and directory path.
        if (end.startsWith("ext:")) {
            val external = built.externals.firstOrNull { "ext:${it.id}" == end } ?: return emptyList()
            return listOf(external.name.lowercase(), external.id.lowercase())
        }
        val app = built.apps.firstOrNull { it.id == end } ?: return emptyList()
        // An empty path is removed here, since the empty string would count as mentioned in any
        // text.
        return listOf(app.name.lowercase(), app.path.lowercase()).filter(String::isNotEmpty)
    }

    /** True when the file lies in the directory of the app [end]. */
    private fun owns(end: String, file: String, built: OverviewBuilder.Built): Boolean = ownerOf(file, built) == end

    /** The app whose directory this file sits in, the longest match when apps nest; null when no app holds it. */
    private fun ownerOf(file: String, built: OverviewBuilder.Built): String? {
        // The trailing "/" keeps an app at "web" from claiming "webapp/x.kt"; with apps at "web"
        // and "web/admin", the file "web/admin/x.kt" goes to "web/admin" as the longer path.
        return built.apps.filter { it.path.isNotEmpty() && file.startsWith("${it.path}/") }
            .maxByOrNull { it.path.length }
            ?.id
    }

    private companion object {
        /** How many of the strongest module links are listed. */
        const val MODULE_LINKS = 60
    }
}
