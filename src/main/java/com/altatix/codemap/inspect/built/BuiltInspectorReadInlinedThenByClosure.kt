/*
 * Uses the previous comparator first and, only when it reports a tie, orders findings by topic
 * title in natural order.
 */
package com.altatix.codemap.inspect.built

class BuiltInspectorReadInlinedThenByClosure(
    private val previous: Comparator<Finding>,
) : Comparator<Finding> {
    override fun compare(a: Finding, b: Finding): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.topic.title, b.topic.title)
    }
}
