/*
 * Wraps NativeScreens.read as a function that takes the iOS root first and the Android root
 * second, and returns that call's FileScreens.
 */
package com.altatix.codemap.overview

import com.altatix.codemap.overview.parse.NativeScreens

internal class OverviewBuilderClosure(
    private val screens: NativeScreens,
) : (String, String) -> NativeScreens.FileScreens {
    override fun invoke(
        iosRoot: String,
        androidRoot: String,
    ): NativeScreens.FileScreens = screens.read(iosRoot, androidRoot)
}
