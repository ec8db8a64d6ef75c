/*
 * Exposes map files as a Kotlin Grouping keyed by map.layerOf for each file, so aggregations run
 * per layer of this map.
 */
package com.altatix.codemap

class DefaultCodeMapManagerModulesLambdaInlinedGroupingByClosure3x1(
    private val source: Iterable<MapFile>,
    private val map: CodeMap,
) : Grouping<MapFile, String> {
    override fun sourceIterator(): Iterator<MapFile> = source.iterator()

    override fun keyOf(element: MapFile): String = map.layerOf(element)
}
