/*
 * Groups strings by their own value, so each distinct string forms one group and Grouping
 * operations count or fold its duplicates together.
 */
package com.altatix.codemap.knowledge

internal class StartPageResponseInlinedGroupingByClosure(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}
