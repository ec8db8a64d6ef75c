/*
 * Lists the files changed between two git revisions and, for one file, which functions were added,
 * modified or removed. Both public methods run on the IO dispatcher inside `opened`, and both
 * default a missing base to HEAD or the head's first parent through `before`. `review` diffs the
 * base commit's tree against the head commit's tree, or against the working tree when head is
 * null, with rename detection. `diff` reads the text on both sides, parses each into callable
 * declarations keyed by qualified name and overload number, and compares their trimmed bodies.
 */
package com.altatix.changes

import com.altatix.git.GitRepository
import com.altatix.workspace.SourceReader
import com.altatix.workspace.WorkspaceException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.NotIgnoredFilter
import org.eclipse.jgit.treewalk.filter.TreeFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * [ChangeManager] over the git repository holding [root], read with JGit; the changed
 * functions come from parsing both sides of a file.
 */
class GitChangeManager(private val root: Path) : ChangeManager {

    override suspend fun review(base: String?, head: String?): Review = runInterruptible(Dispatchers.IO) {
        opened { repository ->
            val from = base ?: before(head)
            // The base is resolved first, so an unknown revision fails with a 400 before any diff
            // runs.
            val baseId = commit(repository, from)
            val headId = head?.let { commit(repository, it) }
            val entries = DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
                val old = tree(repository, baseId)
                // A null head compares against the files on disk, so uncommitted edits and
                // untracked files show up.
                val new = if (headId == null) FileTreeIterator(repository) else tree(repository, headId)
                diff.setRepository(repository)
                diff.isDetectRenames = true
                // Untracked files count as added, ignored ones not at all.
                diff.pathFilter = if (headId == null) NotIgnoredFilter(1) else TreeFilter.ALL
                diff.scan(old, new)
            }
            Review(
                base = Rev(from, baseId.name, from),
                head = if (head == null) Rev(null, null, "working tree") else Rev(head, headId?.name, head),
                changedFiles = entries.map { e ->
                    when (e.changeType) {
                        // A deleted entry is reported under its old path, since JGit gives a
                        // deleted file no real new path.
                        DiffEntry.ChangeType.DELETE -> ChangedFile(e.oldPath, null, "deleted")
                        DiffEntry.ChangeType.RENAME -> ChangedFile(e.newPath, e.oldPath, "renamed")
                        DiffEntry.ChangeType.COPY -> ChangedFile(e.newPath, e.oldPath, "copied")
                        DiffEntry.ChangeType.ADD -> ChangedFile(e.newPath, null, "added")
                        else -> ChangedFile(e.newPath, null, "modified")
                    }
                },
            )
        }
    }

    override suspend fun diff(base: String?, head: String?, path: String, oldPath: String?): FileDiff = runInterruptible(Dispatchers.IO) {
        opened { repository ->
            val old = text(repository, base ?: before(head), oldPath ?: path)
            // On the working-tree side a missing or non-regular file gives null, so every function
            // it had counts as removed.
            val new = if (head == null) repository.workTree.toPath().resolve(path).takeIf(Files::isRegularFile)?.let(Files::readString)
                else text(repository, head, path)
            // The old side is parsed under its old path, so a renamed file is still read in the
            // language of its old name.
            val was = functions(oldPath ?: path, old)
            val now = functions(path, new)
            // Overloads are matched by their order of appearance. With `foo` declared twice, the
            // keys are `foo#1` and `foo#2`, and each is compared with the key of the same number
            // on the other side.
            val changes = now.mapNotNull { (key, f) ->
                val earlier = was[key]
                when {
                    earlier == null -> FunctionChange(f.name, "added", f.start)
                    // Each line is trimmed before comparing, so re-indenting a function alone does
                    // not mark it modified.
                    earlier.body != f.body -> FunctionChange(f.name, "modified", f.start)
                    else -> null
                }
            } + (was.keys - now.keys).map { FunctionChange(was.getValue(it).name, "removed", null) }
            FileDiff(changes)
        }
    }

    private class Function(val name: String, val start: Int, val body: String)

    // The file's functions by qualified name (overloads numbered), each with its text, lines trimmed.
    private fun functions(path: String, text: String?): Map<String, Function> {
        text ?: return emptyMap()
        val language = SourceReader.language(path) ?: return emptyMap()
        val lines = text.lines()
        val seen = HashMap<String, Int>()
        /**
         * `merge` returns the running count for a name, 1 on its first occurrence, which numbers
         * repeated names in file order.
         */
        return SourceReader.read(language, text)?.declared.orEmpty().filter { it.callable }.associate { d ->
            val n = seen.merge(d.qualified, 1, Int::plus)!!
            "${d.qualified}#$n" to Function(
                d.qualified, d.startLine,
                lines.subList(d.startLine - 1, d.endLine.coerceAtMost(lines.size)).joinToString("\n") { it.trim() },
            )
        }
    }

    /**
     * The repository is closed once the block returns or throws.
     */
    private fun <T> opened(block: (Repository) -> T): T =
        (GitRepository.find(root) ?: throw WorkspaceException(404, "$root is not in a git repository"))
            .use { block(it.repository) }

    /**
     * The `^{commit}` suffix peels tags down to the commit they point to.
     */
    private fun commit(repository: Repository, rev: String): ObjectId =
        repository.resolve("$rev^{commit}") ?: throw WorkspaceException(400, "Unknown revision $rev")

    private fun tree(repository: Repository, commit: ObjectId) = CanonicalTreeParser().apply {
        repository.newObjectReader().use { reset(it, RevWalk(repository).use { walk -> walk.parseCommit(commit).tree }) }
    }

    private fun text(repository: Repository, rev: String, path: String): String? {
        val id = commit(repository, rev)
        val tree = RevWalk(repository).use { it.parseCommit(id).tree }
        // `forPath` gives null when the path does not exist at that revision, which yields a null
        // text and no functions.
        return TreeWalk.forPath(repository, path, tree)?.use { String(repository.open(it.getObjectId(0)).bytes, Charsets.UTF_8) }
    }

    // The default base: HEAD for the working tree, else the head's first parent.
    private fun before(head: String?) = if (head == null) Constants.HEAD else "$head^"
}
