/*
 * Orders map files by path in ascending natural order.
 */
package com.altatix.codemap.inspect.built

import com.altatix.codemap.MapFile

class BuiltInspectorRollUpInlinedSortedByClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int = compareValues(a.path, b.path)
}
