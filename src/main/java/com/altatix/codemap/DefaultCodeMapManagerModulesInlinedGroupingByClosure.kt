/*
 * Exposes map links as a Kotlin Grouping keyed by each link's to value, so aggregations run per
 * target.
 */
package com.altatix.codemap

class DefaultCodeMapManagerModulesInlinedGroupingByClosure(private val source: Iterable<MapLink>) : Grouping<MapLink, String> {
    override fun sourceIterator(): Iterator<MapLink> = source.iterator()

    override fun keyOf(element: MapLink): String = element.to
}
