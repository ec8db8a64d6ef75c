package com.altatix.codemap.inspect

import com.altatix.client.response.block.GraphBlockEdge

/** Call and reference counts between two ends; the edge carries calls if there are any. */
data class Weight(val calls: Int, val references: Int) {
    operator fun plus(other: Weight): Weight =
        Weight(calls + other.calls, references + other.references)

    /**
     * Calls win whenever any exist, so Weight(2, 9) gives a calls edge of 2; references show only
     * at zero calls.
     */
    fun edge(ends: Pair<String, String>): GraphBlockEdge = if (calls > 0) {
        GraphBlockEdge(ends.first, ends.second, calls, "calls")
    } else {
        GraphBlockEdge(ends.first, ends.second, references, "references")
    }
}
