/*
 * Runs as a suspendable step that keeps only non-merge commits from the history whose time is at
 * or after since, then passes them with the apps to People.of.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewPeople
import com.altatix.git.GitHistory
import kotlinx.coroutines.CoroutineScope

/** Builds the people overview from the non-merge commits made since [since]. */
internal class OverviewServicePeoplePeopleClosure(
  private val history: GitHistory,
  private val apps: List<OverviewApp>,
  private val since: Long,
) : suspend (CoroutineScope) -> OverviewPeople {
  override suspend fun invoke(scope: CoroutineScope): OverviewPeople {
    // The cutoff is inclusive, so a commit whose time equals since is kept.
    val wanted = history.commits.filter { it.time >= since && !it.merge }
    return People.of(wanted, apps, 180, 3)
  }
}
