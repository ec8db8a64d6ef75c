/*
 * Orders findings by the index of their topic domain in BuiltInspector.DOMAINS, lowest first; an
 * unlisted domain gets -1.
 */
package com.altatix.codemap.inspect.built

class BuiltInspectorReadInlinedCompareByClosure : Comparator<Finding> {
    override fun compare(a: Finding, b: Finding): Int = compareValues(
        BuiltInspector.DOMAINS.indexOf(a.topic.domain),
        BuiltInspector.DOMAINS.indexOf(b.topic.domain),
    )
}
