package com.altatix.codemap.overview.fact

import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds the git repositories nested inside the open one: directories holding
 * files that also hold their own `.git`. A repository inside one already found
 * is not reported.
 */
object NestedRepositories {

    /** How many directory levels below the root are checked. */
    private const val DEPTH = 4

    /**
     * The nested repositories.
     *
     * @param files the folder's files, relative to [root].
     * @return each nested repository's directory once, sorted; empty when [root]
     * is null or is not itself a repository.
     */
    fun find(root: Path?, files: List<String>): List<String> {
        // Files.exists accepts both a .git folder and a .git file.
        if (root == null || !Files.exists(root.resolve(".git"))) return emptyList()

        // The sorted set puts "a" before "a/b", so a parent is found before its children are
        // checked. Files at the top have no directory and drop out.
        return files
            .asSequence()
            // The directories the files live in.
            .map { it.substringBeforeLast('/', "") }
            .filter { it.isNotEmpty() }
            // Each directory above them too, down to DEPTH levels.
            .flatMap { dir ->
                val parts = dir.split('/')
                (1..minOf(parts.size, DEPTH)).map { parts.take(it).joinToString("/") }
            }
            .toSortedSet()
            .fold(mutableListOf<String>()) { nested, dir ->
                // Directories inside a repository already found are passed over.
                if (nested.none { dir.startsWith("$it/") }) {
                    // A directory that cannot be checked counts as no repository.
                    if (runCatching { Files.exists(root.resolve(dir).resolve(".git")) }.getOrDefault(false)) nested += dir
                    nested
                } else {
                    // With "lib" found, "lib/sub" is skipped even if it has its own .git. The
                    // "$it/" prefix keeps "lib" from matching "library".
                    nested
                }
            }
    }
}
