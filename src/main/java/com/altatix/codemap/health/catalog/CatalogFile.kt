/*
 * Parses a language pack's YAML catalog into guardrail and weed values, and fails the whole load
 * with an IllegalArgumentException when an item is malformed or names something outside the shared
 * vocabularies. read(pack) loads the classpath resource and passes its text to read(pack, text).
 * That overload parses the tree and sends each entry of the `guardrails` and `weeds` sequences
 * through guardrail() or weed(). Those pull fields with text() and strings(), and use
 * guardrailText() or weedText() for required ones. The only shared state is the analyzer rule-id
 * set, which is built once on first use.
 */
package com.altatix.codemap.health.catalog

import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.health.Stage
import com.altatix.codemap.health.probe.LanguagePack
import com.altatix.codemap.health.probe.LanguagePacks
import com.altatix.codemap.health.probe.ProbeSpec
import com.altatix.staticanalysis.Analyzers
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Reads a language pack's YAML rule-book into values — no judgment here.
 *
 * A catalog item leans on the shared vocabularies rather than re-declaring
 * them: a layer must be a [HealthLayerKind], a probe `kind` must be
 * registered on [LanguagePacks.KINDS], a weed's rule must be a rule of the
 * [Analyzers] catalog. Each is checked here, and a miss fails the catalog at load.
 */
internal object CatalogFile {
    private val YAML = YAMLMapper.builder().build()
    /**
     * Being lazy, the Analyzers catalog is listed only the first time a weed's rules are checked,
     * and each check is then a set lookup.
     */
    private val ANALYZER_RULES by lazy { Analyzers.catalog().map { it.id }.toSet() }

    data class Read(val guardrails: List<Guardrail>, val weeds: List<Weed>)

    fun read(pack: LanguagePack): Read {
        /**
         * If a pack's catalog resource isn't on the classpath, the result is an empty read rather
         * than an error.
         */
        val url = CatalogFile::class.java.classLoader.getResource(pack.catalog)
            ?: return Read(emptyList(), emptyList())
        return read(pack, url.readText(Charsets.UTF_8))
    }

    fun read(pack: LanguagePack, text: String): Read {
        // Messages use only the last path segment, so a catalog at `packs/kotlin/catalog.yaml`
        // reports as `catalog.yaml`.
        val file = pack.catalog.substringAfterLast('/')
        val docResult = runCatching { YAML.readTree(text) }
        // A parse failure is rethrown with the file name in front, and the parser's exception is
        // kept as the cause.
        docResult.exceptionOrNull()?.let { throw IllegalArgumentException("$file is not valid YAML: ${it.message}", it) }
        // When the parser yields no root node, the catalog is treated as having no items.
        val root = docResult.getOrNull() ?: return Read(emptyList(), emptyList())
        // A missing section gives an empty list, and the first bad entry stops the whole read.
        val guardrails = root.get("guardrails")?.values()?.map { guardrail(pack, file, it) } ?: emptyList()
        val weeds = root.get("weeds")?.values()?.map { weed(pack, file, it) } ?: emptyList()
        return Read(guardrails, weeds)
    }

    private fun guardrail(pack: LanguagePack, file: String, node: JsonNode): Guardrail {
        val id = text(node, "id") ?: throw IllegalArgumentException("$file: a guardrail has no `id`")
        // Every later error for this guardrail starts with this prefix, for example `catalog.yaml
        // · some-id: no layer ...`.
        val where = "$file · $id"
        val layerName = guardrailText(node, where, "layer")
        val layer = HealthLayerKind.entries.firstOrNull { it.id == layerName }
            ?: throw IllegalArgumentException("$where: no layer `$layerName`")
        val configured = node.get("configured")?.values()?.map { probe ->
            val kindName = text(probe, "kind") ?: throw IllegalArgumentException("$where: a probe has no `kind`")
            // The probe's kind is looked up by name, and the matched kind then reads its own node,
            // receiving the same `where` prefix.
            val kind = LanguagePacks.KINDS[kindName] ?: throw IllegalArgumentException("$where: no probe kind `$kindName`")
            kind.read(ProbeSpec(node = probe, where = where))
        } ?: emptyList()
        // `add` maps stage ids to text, and a key that matches no Stage id fails the load.
        val add = node.get("add")?.properties()
            ?.associate { (stageId, text) ->
                val stage = Stage.entries.firstOrNull { it.id == stageId }
                    ?: throw IllegalArgumentException("$where: no stage `$stageId` in `add`")
                stage to text.asString()
            } ?: emptyMap()
        val applies = node.get("applies")
        // `kinds` stays null when `applies` has no `kinds` key, which keeps that case apart from
        // an explicitly given empty set. A missing `history` means false, and a missing `effort`
        // means 1.
        val guardrail = Guardrail(
            id = id, ecosystem = pack.ecosystem, layer = layer,
            title = guardrailText(node, where, "title"),
            prevents = guardrailText(node, where, "prevents"),
            configured = configured, ci = node.get("ci")?.let { ciMatch(it) }, add = add,
            kinds = if (applies?.has("kinds") == true) strings(applies, "kinds").toSet() else null,
            stack = (applies?.let { strings(it, "stack") } ?: emptyList()).toSet(),
            roles = (applies?.let { strings(it, "roles") } ?: emptyList()).toSet(),
            history = applies?.get("history")?.asBoolean() ?: false,
            effort = node.get("effort")?.asInt() ?: 1,
        )
        // A guardrail needs at least one way to be detected: a configured probe or a CI match.
        if (guardrail.configured.isEmpty() && guardrail.ci == null)
            throw IllegalArgumentException("$where: it has neither `configured` nor `ci`")
        return guardrail
    }

    // A leaf pins `programs` / `with` / `tasks` / `actions`; each `or` branch
    // is read the same way, recursively.
    private fun ciMatch(node: JsonNode): CiMatch {
        // Each field accepts either one scalar or a list, so `programs: x` and `programs: [x]`
        // read the same.
        return CiMatch(
            programs = strings(node, "programs").toSet(),
            with = strings(node, "with").toSet(),
            tasks = strings(node, "tasks").toSet(),
            actions = strings(node, "actions").toSet(),
            or = node.get("or")?.values()?.map { ciMatch(it) } ?: emptyList(),
        )
    }

    private fun weed(pack: LanguagePack, file: String, node: JsonNode): Weed {
        val id = text(node, "id") ?: throw IllegalArgumentException("$file: a weed has no `id`")
        val weed = Weed(
            id = id, ecosystem = pack.ecosystem, kind = weedText(node, file, id, "kind"),
            title = weedText(node, file, id, "title"),
            prevents = weedText(node, file, id, "prevents"),
            languages = strings(node, "languages").toSet(),
            rules = strings(node, "rules"), patterns = strings(node, "patterns"),
            hints = strings(node, "hints"),
            add = weedText(node, file, id, "add"),
        )
        // All unknown rules are reported together, so rules [a, b] with only a known fails naming
        // [b].
        val unknown = weed.rules.filter { it !in ANALYZER_RULES }
        if (unknown.isNotEmpty())
            throw IllegalArgumentException("$file · $id: no analyzer rule $unknown")
        return weed
    }

    /** A scalar as a non-blank string, else null. */
    private fun text(node: JsonNode, name: String): String? {
        val v = node.get(name) ?: return null
        // A mapping or array here counts as missing, and so does a blank scalar, so `id: "  "`
        // fails as a missing id.
        return if (!v.isValueNode) null else v.asString()?.takeIf(String::isNotBlank)
    }

    /** A field that is one scalar or a list of them, as a string list. */
    private fun strings(node: JsonNode, name: String): List<String> {
        val v = node.get(name) ?: return emptyList()
        // A scalar becomes a one-element list, and array elements whose asString() is null are
        // dropped.
        return if (v.isArray) v.values().mapNotNull { it.asString() } else listOf(v.asString())
    }

    /** A required field of a guardrail. */
    private fun guardrailText(node: JsonNode, where: String, name: String): String =
        text(node, name) ?: throw IllegalArgumentException("$where: `$name` is missing")

    /** A required field of a weed. */
    private fun weedText(node: JsonNode, file: String, id: String, name: String): String =
        text(node, name) ?: throw IllegalArgumentException("$file · $id: `$name` is missing")
}
