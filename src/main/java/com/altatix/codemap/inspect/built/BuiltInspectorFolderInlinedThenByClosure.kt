package com.altatix.codemap.inspect.built

import java.util.Comparator

class BuiltInspectorFolderInlinedThenByClosure(
    private val thisThenBy: Comparator<Pair<Finding, Comparable<*>>>,
) : Comparator<Pair<Finding, Comparable<*>>> {
    override fun compare(a: Pair<Finding, Comparable<*>>, b: Pair<Finding, Comparable<*>>): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            BuiltInspector.DOMAINS.indexOf(a.first.topic.domain),
            BuiltInspector.DOMAINS.indexOf(b.first.topic.domain),
        )
    }
}
