package com.altatix.codemap.overview.read

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * The short names (F1, F2…) a reader cites the files it is shown by, and their resolution back to
 * the files: an `evidence` entry "F3:12-18" becomes `{"file": path, "lines": [12, 18]}`, the form
 * [ReplyCheck] reads.
 */
object Citations {

    /** The field a cited line range is written in. */
    private const val EVIDENCE = "evidence"

    /** "F3", "F3:12" or "F3:12-18", with an optional `L` before each line. */
    private val CITED = Regex("""(F\d+)\s*(?::\s*L?(\d+)\s*(?:[-–]\s*L?(\d+))?)?""")

    /** Short name → path, "F1" for the first path, in order. */
    fun ids(paths: List<String>): Map<String, String> =
        paths.withIndex().associateTo(LinkedHashMap()) { (index, path) -> "F${index + 1}" to path }

    /** A copy of [reply] with every `evidence` written by short name turned into file and lines. */
    fun resolve(reply: JsonNode, ids: Map<String, String>): JsonNode =
        reply.deepCopy().also { resolved(it, ids) }

    private fun resolved(node: JsonNode, ids: Map<String, String>) {
        when (node) {
            is ObjectNode -> node.properties().toList().forEach { (name, value) ->
                if (name == EVIDENCE && value.isString) {
                    node.set(name, Json.mapper.createArrayNode().add(cited(value, ids)))
                } else if (name == EVIDENCE && value is ArrayNode) {
                    for (index in 0 until value.size()) value.set(index, cited(value[index], ids))
                } else {
                    resolved(value, ids)
                }
            }
            is ArrayNode -> node.forEach { resolved(it, ids) }
            else -> Unit
        }
    }

    /** One cited entry as `{"file", "lines"}`; an entry that names no shown file stays as written. */
    private fun cited(entry: JsonNode, ids: Map<String, String>): JsonNode {
        if (!entry.isString) return entry
        val match = CITED.matchEntire(entry.asString().trim()) ?: return entry
        val path = ids[match.groupValues[1]] ?: return entry
        val out = Json.mapper.createObjectNode().put("file", path)
        val start = match.groupValues[2].toIntOrNull() ?: return out
        val end = match.groupValues[3].toIntOrNull()
        if (end == null) out.put("lines", start) else out.putArray("lines").add(start).add(end)
        return out
    }
}
