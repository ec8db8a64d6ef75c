package com.altatix.codemap.overview.build

import com.altatix.codemap.MapFile

/** Orders an app's code files by path, so the first file that calls a server is found the same way each time. */
internal class SystemShapeCallsInlinedSortedByClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int = compareValues(a.path, b.path)
}
