package com.altatix.changes

/**
 * Code review of a git range: the files that changed between two revisions, and the
 * functions that changed in each.
 */
interface ChangeManager {
    /** The files changed from [base] to [head]; a null [head] is the working tree, a null [base] HEAD (or [head]'s parent). */
    suspend fun review(base: String?, head: String?): Review

    /** The functions of [path] (at [oldPath] before, when renamed) that changed from [base] to [head]. */
    suspend fun diff(base: String?, head: String?, path: String, oldPath: String?): FileDiff
}

class Review(val base: Rev, val head: Rev, val changedFiles: List<ChangedFile>)

/** One end of a range: the revision as asked, its commit ([sha] null for the working tree) and a label to show. */
class Rev(val rev: String?, val sha: String?, val label: String)

/** [status]: added, modified, deleted, renamed or copied; [oldPath] is set for the last two. */
class ChangedFile(val path: String, val oldPath: String?, val status: String)

class FileDiff(val functions: List<FunctionChange>)

/** A function that was added, modified or removed; [headStart] is its first line in head (null when removed). */
class FunctionChange(val name: String, val status: String, val headStart: Int?)
