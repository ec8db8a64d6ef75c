package com.altatix.codemap.overview.build

import com.altatix.codemap.overview.parse.NativeScreens

// Bound reference to NativeScreens.read on the given receiver.
internal class EntryPointsClosure(private val receiver: NativeScreens) : (String, String) -> NativeScreens.FileScreens {
    /**
     * Lets a NativeScreens receiver go where a plain (file, text) function is expected.
     */
    override fun invoke(file: String, text: String): NativeScreens.FileScreens =
        receiver.read(file, text)
}
