package com.altatix.git

import java.nio.file.Path
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter
import org.eclipse.jgit.util.io.DisabledOutputStream
import java.util.Date

/**
 * Where a workspace's git commits come from, as [GitHistoryCache] reads them.
 */
interface GitCommitStore {
    /** The HEAD commit id of the repository holding [root]; null outside git or before the first commit. */
    fun head(root: Path): String?

    /** The commits of the last [days] days before HEAD's commit, newest first; null outside git. */
    fun history(root: Path, days: Long): GitHistory?

    companion object {
        /** No repository: no commits. */
        val NONE: GitCommitStore = object : GitCommitStore {
            override fun head(root: Path): String? = null
            override fun history(root: Path, days: Long): GitHistory? = null
        }

        /** Reads the commits from the git repository that holds the folder. */
        val GIT: GitCommitStore = object : GitCommitStore {
            override fun head(root: Path): String? =
                GitRepository.find(root)?.use { it.repository.resolve(Constants.HEAD)?.name }

            override fun history(root: Path, days: Long): GitHistory? =
                GitRepository.find(root)?.use { read(it, days) }
        }

        // Most commits read for one history.
        private const val MAX_COMMITS = 2_000
        private const val DAY = 24L * 60 * 60 * 1000

        private fun read(git: GitRepository, days: Long): GitHistory? {
            val repository = git.repository
            val head = repository.resolve(Constants.HEAD) ?: return null
            val branch = repository.fullBranch?.takeIf { it.startsWith(Constants.R_HEADS) }?.let(Repository::shortenRefName)
            RevWalk(repository).use { walk ->
                val tip = walk.parseCommit(head)
                val since = tip.commitTime * 1000L - days * DAY

                // The first-parent line from HEAD back to the window's start.
                val mainline = HashSet<ObjectId>()
                var step: RevCommit? = tip
                while (step != null && step.commitTime * 1000L >= since) {
                    mainline += step.id
                    step = step.parents.firstOrNull()?.let(walk::parseCommit)
                }

                walk.reset()
                walk.sort(RevSort.COMMIT_TIME_DESC)
                walk.revFilter = CommitTimeRevFilter.after(Date(since))
                walk.markStart(walk.parseCommit(head))
                val commits = DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
                    diff.setRepository(repository)
                    walk.take(MAX_COMMITS).map { commit ->
                        val parent = commit.parents.firstOrNull()?.let(walk::parseCommit)
                        GitCommit(
                            author = commit.authorIdent.name,
                            email = commit.authorIdent.emailAddress,
                            time = commit.commitTime * 1000L,
                            subject = commit.shortMessage,
                            merge = commit.parentCount > 1,
                            mainline = commit.id in mainline,
                            files = diff.scan(parent?.tree, commit.tree).map {
                                GitCommit.File(if (it.changeType == DiffEntry.ChangeType.DELETE) it.oldPath else it.newPath)
                            },
                        )
                    }
                }
                return GitHistory(head.name, branch, commits)
            }
        }
    }
}
