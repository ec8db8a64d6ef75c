package com.altatix.codemap.overview.read

import com.altatix.ai.ModelJson
import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Reads a reply written in JSON Lines: each line is one object, and its `in` names the list
 * it belongs to. The lines are joined back into one object of lists, the form the readers read.
 */
object ReplyLines {
  /** The key on each line that names the list it goes into. */
  const val LIST = "in"

  /** The reply up to and including its last line break, so only whole lines. */
  fun whole(text: CharSequence): String = text.subSequence(0, text.lastIndexOf('\n') + 1).toString()

  /** How many line breaks a reply holds, which is how many whole lines it has. */
  fun count(text: CharSequence): Int = text.count { it == '\n' }

  /**
   * Joins the reply's lines into one object, each line going into the list its `in` names,
   * with `in` itself removed. A reply with no such line is read as a whole instead.
   *
   * [single] lists the keys that hold one object rather than a list: the first line naming
   * such a key is kept and later ones are ignored.
   */
  fun read(
      text: String,
      single: Set<String> = emptySet(),
  ): JsonNode? {
    // Lines that are not an object with a string `in` are skipped, so prose, fences and blank
    // lines between them are ignored.
    val lines = text.lineSequence().mapNotNull { line(it) }.toList()
    // With no such line, the reply is read as one JSON document, so a reply written as a single
    // object still reads.
    if (lines.isEmpty()) return ModelJson.read(text)
    val out = Json.mapper.createObjectNode()
    for (item in lines) {
      val list = item[LIST].asString()
      // `in` is removed from a copy, leaving the parsed line as it was read.
      val value = (item.deepCopy() as ObjectNode).apply { remove(LIST) }
      when {
        list in single -> if (!out.has(list)) out.set(list, value)
        else -> out.withArray(list).add(value)
      }
    }
    return out
  }

  /**
   * The object a line holds, or null when the line, trimmed and without a trailing comma, is
   * not one JSON object whose `in` is a string.
   */
  internal fun line(written: String): JsonNode? {
    // A line ending in a comma, as an array element would, still reads once the comma is trimmed.
    val text = written.trim().trimEnd(',')
    if (!text.startsWith("{") || !text.endsWith("}")) return null
    // A line that fails to parse gives null rather than throwing, so one bad line drops only
    // itself.
    val node = runCatching { Json.mapper.readTree(text) }.getOrNull()
    return node?.takeIf { it.isObject && it[LIST]?.isString == true }
  }
}
