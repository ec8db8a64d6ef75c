package com.altatix.cache

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Named on-disk key → bytes stores, one folder per [Space] under [dir].
 */
class DiskCache(private val dir: Path) {

    /**
     * The space called [name]: its entries are dropped when they were written under another
     * [version], or when they have not been used for [policy]'s idle time.
     */
    fun space(name: String, version: Int, policy: DiskPolicy): Space {
        val folder = dir.resolve(name)
        Files.createDirectories(folder)
        val stamp = folder.resolve(VERSION)
        // A missing or unreadable stamp gives null, which never equals [version], so every entry
        // is dropped.
        val old = runCatching { stamp.readText().trim().toInt() }.getOrNull()
        // Idle time is measured by modification time, which [Space.read] renews.
        val stale = System.currentTimeMillis() - policy.idle.toMillis()
        for (file in folder.listDirectoryEntries()) {
            if (file == stamp) continue
            // Old and idle entries are dropped only here, when the space is opened.
            if (old != version || Files.getLastModifiedTime(file).toMillis() < stale) Files.deleteIfExists(file)
        }
        // The stamp is written after the cleanup, so entries from another version are already
        // gone.
        stamp.writeText(version.toString())
        return Space(name, folder)
    }

    /** One named store; keys are file names (hex fingerprints). */
    class Space internal constructor(val name: String, private val folder: Path) {

        internal fun read(key: String): ByteArray? {
            val file = folder.resolve(key)
            if (!file.isRegularFile()) return null
            // Touching the file on read makes idle time count from the last use rather than the
            // write.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()))
            return Files.readAllBytes(file)
        }

        internal fun write(key: String, bytes: ByteArray) {
            // The temporary file sits in the same folder, so the atomic move replaces the entry
            // whole. A reader sees the old bytes or the new ones, never part of a write.
            val part = Files.createTempFile(folder, key, ".part")
            Files.write(part, bytes)
            Files.move(part, folder.resolve(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }

        internal fun report(): CacheReport =
            CacheReport(name, "disk", folder.listDirectoryEntries().count { it.fileName.toString() != VERSION }.toLong())

        internal fun clear() {
            // The stamp is kept, so the next [space] call doesn't treat the cleared entries'
            // version as changed.
            folder.listDirectoryEntries().filter { it.fileName.toString() != VERSION }.forEach(Files::deleteIfExists)
        }
    }

    private companion object {
        const val VERSION = "version"
    }
}
