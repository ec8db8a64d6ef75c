package com.altatix.codemap.overview.pipeline

/** Reference to the `file` lookup of [StepScripts.followed], bound to its places. */
internal class StepScriptsFollowedClosure7 internal constructor(
    private val places: List<String>,
    private val scripts: StepScripts,
) : (String) -> String {
    override fun invoke(uses: String): String = StepScripts.followedFile(places, scripts, uses)
}
