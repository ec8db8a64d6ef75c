/*
 * Orders impact counts by changed plus affected, largest first, because b is compared before a: a
 * sum of 5 precedes 3.
 */
package com.altatix.codemap

import com.altatix.client.response.ImpactCount

class ImpactTraceInlinedSortedByDescendingClosure : Comparator<ImpactCount> {
    override fun compare(a: ImpactCount, b: ImpactCount) =
        compareValues(b.changed + b.affected, a.changed + a.affected)
}
