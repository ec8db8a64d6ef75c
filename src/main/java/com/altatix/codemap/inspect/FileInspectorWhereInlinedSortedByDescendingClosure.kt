package com.altatix.codemap.inspect

import com.altatix.codemap.MapLink

/** Order links by their call count, biggest first. */
class FileInspectorWhereInlinedSortedByDescendingClosure : Comparator<MapLink> {
    /**
     * b comes first to reverse the order; equal call counts give 0.
     */
    override fun compare(a: MapLink, b: MapLink): Int = compareValues(b.calls, a.calls)
}
