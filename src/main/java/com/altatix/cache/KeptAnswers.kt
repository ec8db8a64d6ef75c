package com.altatix.cache

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps model replies: per project root and question slot, the answer for a fingerprint key.
 *
 * After [keepOn] the answers are also written to a disk space and read back on a memory miss,
 * where a stored one is served only when it is [readable].
 */
class KeptAnswers<T : Any>(
    scope: CoroutineScope,
    policy: MemoryPolicy,
    private val toBytes: (T) -> ByteArray,
    private val fromBytes: (ByteArray) -> T,
    private val readable: (T) -> Boolean,
) {
    private val memory = MemoryCache<List<String>, T>(scope, policy)

    @Volatile
    private var disk: DiskCache.Space? = null

    /** The kept answer for [key] in [slot] of [root], else the one [load] gives, then kept. */
    suspend fun get(root: String, slot: String, key: String, load: suspend () -> T): T =
        memory.get(listOf(root, slot, key)) {
            val space = disk
            val name = sha(root, slot, key)
            space?.read(name)?.let(fromBytes)?.takeIf(readable)
                ?: load().also { answer -> space?.write(name, toBytes(answer)) }
        }

    /** Keeps the answers on [space] too. */
    fun keepOn(space: DiskCache.Space) {
        disk = space
    }

    internal fun report(name: String): CacheReport = memory.report(name)

    internal fun clear() = memory.clear()

    companion object {
        /** The key of one question: a hash of the system prompt, the question and the model. */
        fun fingerprint(system: String, prompt: String, model: String?): String = sha(system, prompt, model.orEmpty())

        private fun sha(vararg parts: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
