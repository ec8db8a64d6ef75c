package com.altatix.git

import java.nio.file.Path
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * The git repository holding a folder, opened with JGit. Close it after use.
 */
class GitRepository private constructor(internal val repository: Repository) : AutoCloseable {

    /** The root of the working tree. */
    internal val root: Path get() = repository.workTree.toPath()

    /** The paths git tracks (the index), relative to the root, `/`-separated. */
    fun tracked(): Set<String> {
        val index = repository.readDirCache()
        return (0 until index.entryCount).mapTo(LinkedHashSet()) { index.getEntry(it).pathString }
    }

    override fun close() = repository.close()

    companion object {
        /** Opens the repository whose working tree holds [start]; null outside git (or in a bare repository). */
        fun find(start: Path): GitRepository? {
            val builder = FileRepositoryBuilder().setMustExist(true).findGitDir(start.toAbsolutePath().toFile())
            if (builder.gitDir == null) return null
            val repository = runCatching { builder.build() }.getOrNull() ?: return null
            if (repository.isBare) {
                repository.close()
                return null
            }
            return GitRepository(repository)
        }
    }
}
