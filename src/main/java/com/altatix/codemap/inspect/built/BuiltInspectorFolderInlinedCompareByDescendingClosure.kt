package com.altatix.codemap.inspect.built

import java.util.Comparator

class BuiltInspectorFolderInlinedCompareByDescendingClosure : Comparator<Pair<Finding, Comparable<*>>> {
    override fun compare(a: Pair<Finding, Comparable<*>>, b: Pair<Finding, Comparable<*>>): Int =
        compareValues(b.second, a.second)
}
