/*
 * Orders apps by the position of their kind in OverviewBuilder.KIND_ORDER.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewApp

class OverviewBuilderBuildInlinedCompareByClosure : Comparator<OverviewApp> {
    override fun compare(
        a: OverviewApp,
        b: OverviewApp,
    ): Int {
        // A kind missing from the list ranks as the list size, so it sorts after every listed kind
        // and ties with other unlisted ones.
        val ia = OverviewBuilder.KIND_ORDER.indexOf(a.kind).let { if (it < 0) OverviewBuilder.KIND_ORDER.size else it }
        val ib = OverviewBuilder.KIND_ORDER.indexOf(b.kind).let { if (it < 0) OverviewBuilder.KIND_ORDER.size else it }
        return compareValues(ia, ib)
    }
}
