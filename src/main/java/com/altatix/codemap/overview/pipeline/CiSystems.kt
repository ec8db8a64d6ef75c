package com.altatix.codemap.overview.pipeline

/** The systems we read. */
object CiSystems {
    /**
     * This order is the order used() returns; systems with no files are dropped.
     */
    val ALL: List<CiSystem> = listOf(
        GithubActions(),
        GitlabCi(),
        CircleCi(),
        Buildkite(),
        Jenkins(),
    )

    /** Systems actually in use here, each with its first workflow file. */
    fun used(files: PipelineFiles): List<Pair<String, String>> =
        ALL.mapNotNull { system -> system.files(files).firstOrNull()?.let { system.name to it } }
}
