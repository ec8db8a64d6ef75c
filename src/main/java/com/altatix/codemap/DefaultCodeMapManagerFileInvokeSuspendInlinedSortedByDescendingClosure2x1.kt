package com.altatix.codemap

/** By call count, busiest first. */
class DefaultCodeMapManagerFileInvokeSuspendInlinedSortedByDescendingClosure2x1 : Comparator<MapLink> {
    /**
     * Arguments are swapped for descending order; equal counts give 0, so a stable sort keeps
     * their input order.
     */
    override fun compare(a: MapLink, b: MapLink): Int = compareValues(b.calls, a.calls)
}
