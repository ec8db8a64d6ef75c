package com.altatix.codemap.health.probe.repository

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.overview.AiGuides
import com.altatix.codemap.overview.RuleScope
import com.altatix.codemap.overview.parse.ShellCommands
import com.altatix.codemap.overview.parse.WorkflowSteps

/**
 * The repository checks, each giving evidence when a project passes, or null.
 */
internal object RepositoryChecks {

    /** How many days back the pull request checks look. */
    const val DAYS = 90L

    /**
     * Milliseconds in one day (86,400,000), so commit times are compared as epoch milliseconds.
     */
    private const val DAY = 24 * 60 * 60 * 1000L

    /** Step kinds that count as verifying a change. */
    private val VERIFY = setOf("tests", "lint")

    /** Where a repository may keep its CODEOWNERS. */
    val CODEOWNERS = listOf(".github/CODEOWNERS", "CODEOWNERS", "docs/CODEOWNERS")

    /** The first CI run that runs before a change lands, if any. */
    fun ciOnPullRequests(at: ProjectFiles): HealthEvidence? {
        val run = at.runs.firstOrNull { it.beforeMerge } ?: return null
        return HealthEvidence(run.file, run.line, "`${run.workflow}` runs before a change lands")
    }

    /** The first rule file, which is where agents are told how to work. */
    fun agentRules(at: ProjectFiles): HealthEvidence? {
        val first = rules(at).firstOrNull() ?: return null
        val scope = AiGuides.kindOf(first)?.first ?: "agents"
        return HealthEvidence(first, 1, "rules for $scope")
    }

    /**
     * Whether the rules, taken together, accept changes to every deployable app.
     *
     * A rule that applies to the whole repository covers everything. Otherwise
     * each app has to be reached by a scope a rule actually names.
     */
    fun rulesCoverApps(at: ProjectFiles): HealthEvidence? {
        val all = rules(at)
        if (all.isEmpty()) return null
        val scopes = all.associateWith { RuleScope.of(it, at.folder::lines) }
        // An empty scope means the rule names no path and so applies to the whole repository.
        val everywhere = scopes.entries.firstOrNull { it.value.isEmpty() }
        if (everywhere != null) {
            return HealthEvidence(everywhere.key, 1, "applies to the whole repository")
        }
        val apps = at.apps.filter { it.kind != "tests" }
        val uncovered = apps.filter { app ->
            scopes.values.none { files ->
                files.any { app.path == it || app.path.startsWith("$it/") || it.startsWith("${app.path}/") }
            }
        }
        // With no deployable apps nothing is claimed, so no evidence is given.
        if (apps.isNotEmpty() && uncovered.isEmpty()) {
            return HealthEvidence(all.first(), 1, "every app is in a rule's scope")
        }
        return null
    }

    /** The first line of a rule file whose code spans name a test or lint command. */
    fun rulesNameVerify(at: ProjectFiles): HealthEvidence? {
        for (file in rules(at)) {
            at.folder.lines(file).forEachIndexed { lineIndex, line ->
                for (span in codeSpans(line)) {
                    val command = ShellCommands.parse(span).firstOrNull { command ->
                        WorkflowSteps.ofCommand(command)?.id in VERIFY
                    }
                    if (command != null) {
                        return HealthEvidence(file, lineIndex + 1, "names `${command.written}`")
                    }
                }
            }
        }
        return null
    }

    /** Whether the owner list answers for every deployable app. */
    fun codeownersCoverApps(at: ProjectFiles): HealthEvidence? {
        val file = CODEOWNERS.firstOrNull(at.folder::has) ?: return null
        val patterns = at.folder.lines(file).mapIndexedNotNull { lineIndex, line ->
            val fields = line.substringBefore('#').trim()
                .split(' ', '\t').filter { it.isNotEmpty() }
            // A usable line needs a pattern and at least one owner. Comment and blank lines drop
            // out here.
            if (fields.size < 2) return@mapIndexedNotNull null
            val pattern = fields.first().trim('/').removeSuffix("/**").removeSuffix("/*")
            (lineIndex + 1) to pattern
        }
        val everywhere = patterns.firstOrNull { it.second == "*" || it.second == "**" || it.second.isEmpty() }
        if (everywhere != null) {
            return HealthEvidence(file, everywhere.first, "an owner for everything")
        }
        // Apps at the repository root have an empty path and are not required to be matched.
        val apps = at.apps.filter { it.kind != "tests" && it.path.isNotEmpty() }
        val uncovered = apps.filter { app ->
            patterns.none { (_, prefix) -> app.path == prefix || app.path.startsWith("$prefix/") }
        }
        if (apps.isNotEmpty() && uncovered.isEmpty()) {
            return HealthEvidence(file, patterns.first().first, "an owner for every app")
        }
        return null
    }

    /**
     * Whether at least nine out of ten recent commits on the main line came
     * from a pull request.
     */
    fun mergesThroughPullRequests(at: ProjectFiles): HealthEvidence? {
        val (merged, total) = pullRequestShare(at) ?: return null
        // Integer form of "at least 90%", with no division: 9 of 10 passes (90 ≥ 90), 8 of 9 fails
        // (80 < 81).
        if (total == 0 || merged * 10 < total * 9) return null
        val branch = at.history?.branch ?: "the branch"
        return HealthEvidence(
            ".git",
            null,
            "$merged of $total commits on $branch in $DAYS days came from a pull request",
        )
    }

    /**
     * The share of main-line commits inside the window that came from a pull
     * request, or null when there is nothing to judge.
     */
    fun pullRequestShare(at: ProjectFiles): Pair<Int, Int>? {
        val history = at.history ?: return null
        // The window ends at the newest commit, not at the current time, so a repository that has
        // gone quiet still has its last 90 days judged.
        val newest = history.commits.maxOfOrNull { it.time } ?: return null
        val window = newest - DAYS * DAY
        val recent = history.commits.filter { it.mainline && it.time >= window }
        val merged = recent.count { pullRequest(it.subject) != null }
        return merged to recent.size
    }

    /** The pull request a commit came from, read from its title, or null. */
    fun pullRequest(subject: String): Int? {
        // A merge button says so itself: "Merge pull request #142 from ...".
        if (subject.startsWith("Merge pull request #")) {
            // A "#" followed by no digits, or by digits that overflow Int, gives null.
            val digits = subject.removePrefix("Merge pull request #").takeWhile { it.isDigit() }
            return digits.toIntOrNull()
        }
        // A squashed one ends with the number its pull request had: "Fix the
        // retry logic (#142)". Only a number in parentheses at the end counts,
        // so an ordinary mention of an issue in the middle of a title does not.
        val title = subject.trimEnd()
        if (!title.endsWith(")")) return null
        // Without "(#" this yields an empty string, which is rejected below. "(#12a)" fails the
        // digit test, and toIntOrNull turns a number too long for Int into null.
        val candidate = title.substringAfterLast("(#", "").removeSuffix(")")
        return candidate.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toIntOrNull()
    }

    /**
     * The rule files, top-level ones first, each group in order of path.
     */
    fun rules(at: ProjectFiles): List<String> = at.folder.files
        .filter { AiGuides.kindOf(it)?.second == "rules" }
        .sortedWith(compareBy<String> { "/" in it }.thenBy { it })

    /** The code spans on one line; a single backtick does not open a span. */
    private fun codeSpans(line: String): List<String> {
        val spans = mutableListOf<String>()
        var start = line.indexOf('`')
        while (start >= 0) {
            val end = line.indexOf('`', start + 1)
            if (end < 0) break
            val span = line.substring(start + 1, end)
            if (span.isNotBlank()) spans += span
            // The search resumes after the closing backtick so that backticks pair in order. A
            // lone last backtick is ignored.
            start = line.indexOf('`', end + 1)
        }
        return spans
    }
}
