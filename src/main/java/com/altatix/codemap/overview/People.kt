package com.altatix.codemap.overview

import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewAppPeople
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewPerson
import com.altatix.git.GitCommit

/**
 * Attributes git history to apps by directory ownership.
 *
 * An app owns its own path and its libraries. A commit counts for every app owning a
 * directory that contains one of its files; apps with no directories count every commit.
 * Inside each app, authors are aggregated by lowercased email and ranked by commit count.
 */
internal object People {

    fun of(
        commits: List<GitCommit>,
        apps: List<OverviewApp>,
        days: Int,
        experts: Int,
    ): OverviewPeople {
        val owners = HashMap<String, MutableList<String>>()
        val unscoped = mutableListOf<String>()
        for (app in apps) {
            // Empty entries are dropped: the upward walk below stops before the empty root, so
            // they could never match.
            val dirs = (listOf(app.path) + app.libraries).filter { it.isNotEmpty() }
            if (dirs.isEmpty()) {
                unscoped.add(app.id)
                continue
            }
            for (dir in dirs.distinct()) owners.getOrPut(dir) { mutableListOf() }.add(app.id)
        }

        val touching = HashMap<String, MutableList<GitCommit>>()
        for (commit in commits) {
            // Seeded with the unscoped apps; as a set, a commit touching several owned directories
            // still counts once per app.
            val touched = LinkedHashSet<String>(unscoped)
            for (file in commit.files) {
                // Walks every ancestor, e.g. "a/b/C.kt" checks "a/b" then "a"; root-level files
                // match only unscoped apps.
                var dir = file.path.substringBeforeLast('/', "")
                while (dir.isNotEmpty()) {
                    owners[dir]?.let { touched.addAll(it) }
                    dir = dir.substringBeforeLast('/', "")
                }
            }
            for (id in touched) touching.getOrPut(id) { mutableListOf() }.add(commit)
        }

        val byApp = apps.associate { app ->
            val commitsForApp = touching[app.id].orEmpty()
            // The shown name is the first commit's author in that group; experts must not be
            // negative, as take throws.
            val top = commitsForApp.groupBy { it.email.lowercase() }
                .map { (email, c) -> OverviewPerson(c.first().author, email, c.size) }
                .sortedByDescending(OverviewPerson::commits)
                .take(experts)
            app.id to OverviewAppPeople(
                commitsForApp.size,
                commitsForApp.maxOfOrNull(GitCommit::time),
                top,
            )
        }
        val overall = commits.map { it.email.lowercase() }
            .distinct()
            .size
        return OverviewPeople(
            windowDays = days,
            overallAuthors = overall,
            overallCommits = commits.size,
            byApp = byApp,
        )
    }
}
