package com.altatix.cache

import java.nio.file.Files
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class KeptAnswersTest {
    private val scope = CoroutineScope(Dispatchers.Default)

    private fun answers(disk: DiskCache, version: Int) = KeptAnswers(
        scope = scope,
        policy = MemoryPolicy(10L, Duration.ofHours(1)),
        toBytes = { it: String -> it.toByteArray() },
        fromBytes = { String(it) },
        readable = { it.startsWith("{") },
    ).also { it.keepOn(disk.space("replies", version, DiskPolicy(Duration.ofDays(1)))) }

    @Test
    fun `answers come back from disk until the space's version changes`() = runBlocking {
        val disk = DiskCache(Files.createTempDirectory("kept"))
        var loads = 0
        val load = suspend { loads++; "{\"n\":$loads}" }
        val key = KeptAnswers.fingerprint("system", "question", "model")

        assertEquals("{\"n\":1}", answers(disk, 1).get("/root", "slot", key, load))
        assertEquals("{\"n\":1}", answers(disk, 1).get("/root", "slot", key, load))
        assertEquals("{\"n\":2}", answers(disk, 2).get("/root", "slot", key, load))
        assertEquals(2, loads)
    }
}
