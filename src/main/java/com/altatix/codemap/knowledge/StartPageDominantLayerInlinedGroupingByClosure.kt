/*
 * Groups map files by the layer the code map assigns to each one. Each sourceIterator call starts
 * a fresh pass over the source, so a Grouping operation can walk the files and ask codeMap.layerOf
 * for every key.
 */
package com.altatix.codemap.knowledge

import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile

internal class StartPageDominantLayerInlinedGroupingByClosure(
    private val source: Iterable<MapFile>,
    private val codeMap: CodeMap
) : Grouping<MapFile, String> {
    override fun sourceIterator(): Iterator<MapFile> {
        return source.iterator()
    }

    override fun keyOf(element: MapFile): String {
        // The layer string returned here becomes the group key for this file.
        return codeMap.layerOf(element)
    }
}
