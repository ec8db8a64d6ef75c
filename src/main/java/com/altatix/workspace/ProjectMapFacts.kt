package com.altatix.workspace

/** The code map as plain text, for the workspace's chat tools. */
interface ProjectMapFacts {
    suspend fun architecture(): String
    suspend fun fileRole(path: String): String?
    suspend fun findByRole(query: String, limit: Int): String
    suspend fun summary(path: String): String?
    suspend fun startHere(section: String?): String?
    suspend fun impact(symbolId: String?): String?
    suspend fun domains(): String
    suspend fun path(from: String, to: String): String
}
