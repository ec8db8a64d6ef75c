package com.altatix.git

/** A repository's recent history: the HEAD commit id, the current branch (null when detached) and the commits, newest first. */
data class GitHistory(val head: String?, val branch: String?, val commits: List<GitCommit>)
