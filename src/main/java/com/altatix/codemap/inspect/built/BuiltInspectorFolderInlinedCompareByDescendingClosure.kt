/*
 * Orders finding and count pairs by count, highest first; equal counts compare as zero.
 */
package com.altatix.codemap.inspect.built

class BuiltInspectorFolderInlinedCompareByDescendingClosure : Comparator<Pair<Finding, Int>> {
    override fun compare(a: Pair<Finding, Int>, b: Pair<Finding, Int>): Int =
        compareValues(b.second, a.second)
}
