package com.altatix.git

/**
 * One commit as the overview and health read it.
 *
 * [time] is the commit time in epoch millis; [mainline] marks commits on the branch's
 * first-parent line; [files] are the paths the commit changed against its first parent.
 */
data class GitCommit(
    val author: String,
    val email: String,
    val time: Long,
    val subject: String,
    val merge: Boolean,
    val mainline: Boolean,
    val files: List<File>,
) {
    data class File(val path: String)
}
