/*
 * Sorts map files by path alone, using case-sensitive String.compareTo, so uppercase letters
 * precede lowercase.
 */
package com.altatix.codemap.inspect.built

import com.altatix.codemap.MapFile

/**
 * Orders files by path.
 */
class TopicSuggesterDataLambdaInlinedSortedByClosure0x1 : Comparator<MapFile> {
    override fun compare(
        a: MapFile,
        b: MapFile,
    ): Int = a.path.compareTo(b.path)
}
