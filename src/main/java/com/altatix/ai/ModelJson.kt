package com.altatix.ai

import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Lenient reading of model replies: the JSON object in a reply, whether it comes bare, in a
 * ```json fence or with prose around it, and the fields of it that callers read.
 */
object ModelJson {
    private val mapper = JsonMapper()

    private val FENCED = Regex("```[a-zA-Z]*\\s*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)

    /** The JSON object in [text], or null when none parses. */
    fun read(text: String): JsonNode? {
        val tries = sequence {
            yield(text.trim())
            FENCED.findAll(text).forEach { yield(it.groupValues[1].trim()) }
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            if (start in 0 until end) yield(text.substring(start, end + 1))
        }
        return tries.firstNotNullOfOrNull { candidate ->
            runCatching { mapper.readTree(candidate) }.getOrNull()?.takeIf { it.isObject }
        }
    }

    /** The elements of the array at [field], or none when it is missing or not an array. */
    fun array(node: JsonNode?, field: String): List<JsonNode> =
        node?.get(field)?.takeIf { it.isArray }?.toList().orEmpty()

    /** The raw text of the scalar at [field]; null when it is missing, JSON null or not a scalar. */
    fun string(node: JsonNode?, field: String): String? =
        node?.get(field)?.takeIf { it.isValueNode && !it.isNull }?.asString()

    /** A short label: the trimmed text at [field], null when blank or longer than [max]. */
    fun text(node: JsonNode?, field: String, max: Int): String? =
        string(node, field)?.trim()?.takeIf { it.isNotEmpty() && it.length <= max }

    /** The non-blank strings of the array at [field]. */
    fun strings(node: JsonNode?, field: String): List<String> =
        array(node, field).filter { it.isString }.map { it.asString() }.filter { it.isNotBlank() }
}
