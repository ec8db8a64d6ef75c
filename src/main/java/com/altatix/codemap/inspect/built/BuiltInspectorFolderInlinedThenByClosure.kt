/*
 * Keeps the previous comparator's order and breaks its ties by each finding's domain position in
 * BuiltInspector.DOMAINS, with earlier positions first.
 */
package com.altatix.codemap.inspect.built

class BuiltInspectorFolderInlinedThenByClosure(
    private val previous: Comparator<Pair<Finding, Int>>,
) : Comparator<Pair<Finding, Int>> {
    override fun compare(a: Pair<Finding, Int>, b: Pair<Finding, Int>): Int {
        val previousCompare = previous.compare(a, b)
        // indexOf returns -1 for a domain missing from the list, so such findings sort ahead of
        // every listed domain.
        return if (previousCompare != 0) previousCompare else compareValues(
            BuiltInspector.DOMAINS.indexOf(a.first.topic.domain),
            BuiltInspector.DOMAINS.indexOf(b.first.topic.domain),
        )
    }
}
