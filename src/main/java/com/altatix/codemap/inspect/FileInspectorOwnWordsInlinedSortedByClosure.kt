package com.altatix.codemap.inspect

import com.altatix.client.response.SymbolResponse

/** Order symbols by their start line. */
class FileInspectorOwnWordsInlinedSortedByClosure : Comparator<SymbolResponse> {
    /**
     * Equal start lines give 0, leaving ties to any following comparator.
     */
    override fun compare(a: SymbolResponse, b: SymbolResponse): Int = compareValues(a.startLine, b.startLine)
}
