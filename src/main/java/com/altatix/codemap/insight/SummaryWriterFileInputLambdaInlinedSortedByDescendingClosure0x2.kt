/*
 * Orders links so higher call counts come first, since b.calls is compared to a.calls.
 */
package com.altatix.codemap.insight

import com.altatix.codemap.MapLink

/** Most calls first. */
class SummaryWriterFileInputLambdaInlinedSortedByDescendingClosure0x2 : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int = b.calls compareTo a.calls
}
