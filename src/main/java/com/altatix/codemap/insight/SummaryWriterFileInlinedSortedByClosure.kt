/*
 * Orders symbol responses by ascending start line; equal start lines compare as zero, keeping
 * stable-sort input order.
 */
package com.altatix.codemap.insight

import com.altatix.client.response.SymbolResponse

/** Earliest start line first. */
class SummaryWriterFileInlinedSortedByClosure : Comparator<SymbolResponse> {
    override fun compare(a: SymbolResponse, b: SymbolResponse): Int = a.startLine compareTo b.startLine
}
