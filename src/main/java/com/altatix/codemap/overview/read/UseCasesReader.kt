/*
 * Turns the entry groups found in the code into questions for a model, then reads back a name for
 * each group and the groups that carry each product promise. items prints each group as G1, G2…
 * and each promise as P1, P2…. The instructions ask for JSON Lines tagged groups or matches, and
 * these arrive in parse as arrays under those names. parse maps each id back to a position in
 * lists rebuilt from check.facts, so those lists must come out in the same order items printed
 * them. Nothing is read from sources, and only the BUILT and PROMISED facts are used.
 */
package com.altatix.codemap.overview.read

import com.altatix.ai.ModelJson
import com.altatix.client.response.OverviewEntryGroup
import com.altatix.codemap.overview.EntryGroups
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.fact.Facts
import com.altatix.codemap.overview.fact.OverviewFacts
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import tools.jackson.databind.JsonNode

/**
 * Names the [EntryGroups] the code found and matches them to what the product promises its
 * users, reading only [OverviewFacts.BUILT] and [OverviewFacts.PROMISED].
 */
class UseCasesReader : OverviewReader {
  override val part = "usecases"
  override val heading = "Where the code is entered"
  override val nothingToWord = "The code found no routes, screens, jobs or commands to name."
  override val needsSources = false
  override val after = setOf("product")
  override val writes =
      listOf(
          Line("entryGroups.name", Origin.WORDED, part),
          Line("entryGroups.serves", Origin.WORDED, part),
      )

  /**
   * Only groups decide this: promises with no group found never lead to a question.
   */
  override fun worthAsking(facts: Facts) = groups(facts).isNotEmpty()

  override fun sources(found: OverviewSources.Found) = emptyList<OverviewSources.Source>()

  override fun items(facts: Facts): List<String> =
      buildList {
        val groups = groups(facts)
        add("Where the code is entered (id | app | kind | what), each with its entries:")
        // The id is the index plus one, so the first group is G1, and parseGroup reverses this.
        groups.forEachIndexed { i, g ->
          add("G${i + 1} | ${g.app} | ${g.kind} | ${g.title}")
          g.entries.forEach { add("  $it") }
        }
        val promises = facts.find(OverviewFacts.PROMISED).orEmpty()
        // With no promises this section is left out, so any matches in the reply have no promise
        // to resolve to.
        if (promises.isNotEmpty()) {
          add("")
          add("What the product promises its users, in its own words:")
          promises.forEachIndexed { i, p -> add("P${i + 1}: $p") }
        }
      }

  override val instructions =
      """
      You tell a new engineer what people and other systems do with a codebase, from where it is entered. Code found
      the entry points and grouped them: an app's HTTP routes under one path, its screens, its jobs, its scheduled work,
      its commands. Each group has an id (G1, G2…) and lists its entries. The lines to write:
      {"in":"groups","id":"G3","name":"<2 to 4 words: Orders, Sign-in, Nightly reports>","text":"<one sentence: what is done through these entries>"}
      {"in":"matches","promise":"P2","groups":["G3","G7"]}
      - groups: name every group you can tell from its own entries, using the words of its paths and names, in the
        words of the business, not the framework. Leave out a group whose entries do not say what it is for.
      - matches: for each promise listed (P1, P2…), the groups whose entries plainly carry it out. Leave a promise out
        when no group does. Write no promise of your own.
      Answer in JSON Lines: one JSON object on each line and nothing else, no array around them, no code fence. Write
      the groups people use most first: each line is shown the moment it is written. Add no group and no entry.
      """
          .trimIndent()

  override fun parse(
      reply: JsonNode,
      check: ReplyCheck,
  ): OverviewExplainer.Explanation {
    val groups = groups(check.facts)
    val promises = check.facts.find(OverviewFacts.PROMISED).orEmpty()

    // A name is kept only when it shares a word with the entries or title of its group.
    val named =
        ModelJson.array(reply, "groups").mapNotNull { n ->
          val group = parseGroup(groups, ModelJson.string(n, "id")) ?: return@mapNotNull null
          val name = check.line(n, "name", 60) ?: return@mapNotNull null
          // A missing or rejected text becomes empty, so the name alone must then share a word
          // with the group.
          val text = check.line(n, "text", Grounding.WHAT_GUARD) ?: ""
          val entries = ReplyCheck.nameWords((group.entries + group.title).joinToString(" "))
          val said = ReplyCheck.words("$name $text")
          if (!check.worded("$name: $text", said.any { it in entries }, "It uses no word of the entries it names.")) {
            return@mapNotNull null
          }
          OverviewExplainer.GroupWords(group.key, name, text)
        }.distinctBy { it.key }

    val matches =
        ModelJson.array(reply, "matches").mapNotNull { n ->
          val promise = promises.getOrNull(ModelJson.string(n, "promise")?.removePrefix("P")?.toIntOrNull()?.minus(1) ?: -1)
              ?: return@mapNotNull null
          // Unknown group ids are skipped and repeats removed, and a match left with no group is
          // dropped. A group does not need to have been named to be matched.
          val keys = ModelJson.strings(n, "groups").mapNotNull { parseGroup(groups, it)?.key }.distinct()
          if (keys.isEmpty()) null else OverviewExplainer.Match(promise, keys)
        }.distinctBy { it.promise }

    return OverviewExplainer.Explanation(
        groups = named,
        matches = matches,
    )
  }

  /** The group an id such as G3 names, counting from one, or null. */
  private fun parseGroup(
      groups: List<OverviewEntryGroup>,
      id: String?,
  ): OverviewEntryGroup? {
    // G3 gives index 2, and G0 or a non-number gives null. A bare 3 also reads as G3, since
    // removePrefix leaves an id without the prefix unchanged.
    val n = id?.removePrefix("G")?.toIntOrNull() ?: return null
    return groups.getOrNull(n - 1)
  }

  private fun groups(facts: Facts): List<OverviewEntryGroup> =
      facts.find(OverviewFacts.BUILT)?.let { EntryGroups.of(it.endpoints, it.entries) } ?: emptyList()
}
