package com.altatix.codemap.overview.pipeline

/** The words a workflow's `on:` is named in, and what each of them means. */
object Triggers {
    /**
     * These words are shown and also matched by prefix below, so rewording one changes how
     * workflows are sorted.
     */
    const val PULL = "pull request"
    const val MERGE = "merge request"
    const val PUSH = "push"
    const val TAG = "tag"
    const val MANUAL = "manual"
    const val SCHEDULE = "on a schedule"
    const val CALLED = "called by another workflow"
    const val RELEASE = "release published"
    const val GIT = "on a change in Git"

    /** A push to the given branches; a plain push when none are named. */
    fun pushTo(branches: List<String>) =
        if (branches.isEmpty()) PUSH else "push to ${branches.joinToString(", ")}"

    /** Same, for the tags it is cut by. */
    fun tag(tags: List<String>) =
        if (tags.isEmpty()) TAG else "tag ${tags.joinToString(", ")}"

    /** A pull request or a merge request. */
    fun proposes(trigger: String) =
        trigger.startsWith(PULL) || trigger.startsWith(MERGE)

    /** Ships software rather than checks it. */
    fun ships(trigger: String) =
        trigger.startsWith(PUSH) || trigger.startsWith(TAG) ||
            trigger == RELEASE || trigger == MANUAL || trigger == GIT
}
