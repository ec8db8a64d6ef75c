/*
 * Orders impact files by level in ascending order, lowest level first, using the natural ordering
 * of level.
 */
package com.altatix.codemap

import com.altatix.client.response.ImpactFile

internal class CodeMapFactsImpactLambdaInlinedSortedByClosure0x1 : Comparator<ImpactFile> {
    override fun compare(a: ImpactFile, b: ImpactFile): Int {
        return compareValues(a.level, b.level)
    }

}
