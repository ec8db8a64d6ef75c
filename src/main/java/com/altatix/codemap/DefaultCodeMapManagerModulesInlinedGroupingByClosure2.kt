/*
 * Exposes map links as a Kotlin Grouping keyed by each link's from value, so aggregations run per
 * source.
 */
package com.altatix.codemap

class DefaultCodeMapManagerModulesInlinedGroupingByClosure2(private val source: Iterable<MapLink>) : Grouping<MapLink, String> {
    override fun sourceIterator(): Iterator<MapLink> = source.iterator()

    override fun keyOf(element: MapLink): String = element.from
}
