package com.altatix.codemap.overview

import kotlinx.coroutines.CoroutineScope

// Coroutine body that reads the lines of the website at the given address.
internal class OverviewExplainerExplainSiteClosure2x1(
    private val address: String,
) : suspend (CoroutineScope) -> List<String>? {
    override suspend fun invoke(scope: CoroutineScope): List<String>? {
        // Hands back the result of Website.read unchanged, so a null result stays null.
        return Website.read(address)
    }
}
