/*
 * Adapts ScreenReads to a two-argument function that passes each path and override string straight
 * to read.
 */
package com.altatix.codemap.overview

import com.altatix.codemap.overview.parse.NativeScreens

internal class OverviewServiceBuiltReadCollectedClosure4x1x2(private val reads: ScreenReads) :
    (String, String) -> NativeScreens.FileScreens {
    override fun invoke(path: String, override: String): NativeScreens.FileScreens =
        reads.read(path, override)
}
