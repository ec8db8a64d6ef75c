package com.altatix.codemap.inspect

import com.altatix.client.response.SymbolResponse

/**
 * The given order with ties broken by end line, biggest first, so a symbol that starts on
 * the same line as another but ends later comes before it.
 */
class FileInspectorInsideInlinedThenByDescendingClosure(
    private val comparator: Comparator<SymbolResponse>
) : Comparator<SymbolResponse> {
    override fun compare(a: SymbolResponse, b: SymbolResponse): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.endLine, a.endLine)
    }
}
