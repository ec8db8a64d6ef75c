package com.altatix.codemap.workflow

import com.altatix.client.readme.ReadmeClaim
import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.workflow.WorkflowFinding
import com.altatix.codemap.overview.parse.YamlNode
import com.altatix.codemap.readme.ReadmeVerifier

/**
 * The checks of a workflow against its repository: whether the jobs it needs exist, whether its
 * local actions and called workflows exist, and whether its POSIX run: commands hold.
 */
internal class WorkflowChecks(
    private val path: String,
    private val known: Set<String>,
    private val verifier: ReadmeVerifier,
    private val source: SourceLines,
) {
    // Every folder that holds a known file, to tell a folder without an action file from a path
    // that is not there at all.
    private val folders = known.flatMap { it.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } }.toHashSet()

    /**
     * The findings of a check and how much it checked.
     *
     * @param checked the number of needs, local uses and command checks that were made.
     */
    class Checks(val findings: List<WorkflowFinding>, val checked: Int)

    fun check(root: YamlNode, jobs: List<YamlNode>): Checks {
        val out = mutableListOf<WorkflowFinding>()
        var checked = 0
        val ids = jobs.mapNotNull { it.key }
        val commands = mutableListOf<ReadmeClaim>()
        val workflowDir = root.at("defaults", "run", "working-directory")?.text

        for (job in jobs) {
            // needs may be one scalar or a list of them, and both are read as a list.
            for (need in job["needs"]?.let { if (it.value != null) listOf(it) else it.children }.orEmpty()) {
                val name = need.text ?: continue
                // A need written as an expression cannot be matched to a job, so it is neither
                // checked nor counted.
                if (EXPRESSION in name) continue
                checked++
                if (name !in ids) out += WorkflowFinding(need.line, "needs", name, "There is no job \"$name\" in this workflow. Its jobs: ${ids.joinToString()}.")
            }
            val jobUses = job["uses"]
            if (jobUses != null) local(jobUses)?.let { (held, finding) -> checked++; if (!held) out += finding }
            val jobDir = job.at("defaults", "run", "working-directory")?.text ?: workflowDir

            for (step in job["steps"]?.children.orEmpty()) {
                step["uses"]?.let { used -> local(used)?.let { (held, finding) -> checked++; if (!held) out += finding } }
                val run = step["run"] ?: continue
                val script = run.text ?: continue
                val shell = step["shell"]?.text?.substringBefore(' ')
                // A step without shell runs in the default shell and is checked. The text before
                // the first space is taken, so "bash {0}" counts as bash.
                if (shell != null && shell !in POSIX) continue
                // The step's directory wins over the job's, which wins over the workflow's.
                // "./sub/" becomes "sub", and "." or empty means the repository root, so no cd is
                // added.
                val dir = (step["working-directory"]?.text ?: jobDir)?.trim()?.removePrefix("./")?.trimEnd('/')
                if (dir != null && EXPRESSION in dir) continue
                val first = source.start(run)
                // A claim's line is the one before its first command line, so a script without cd
                // starts at first - 1. The added cd line moves it one line earlier so the script's
                // lines still match the file.
                commands += if (dir.isNullOrEmpty() || dir == ".") ReadmeClaim(first - 1, script) else ReadmeClaim(first - 2, "cd $dir\n$script")
            }
        }

        if (commands.isNotEmpty()) {
            val report = verifier.verify(ReadmeClaims(path, commands))
            checked += report.checked.values.sum()
            // A command finding whose text holds '$' is not reported.
            for (f in report.findings) if ('$' !in f.text) out += WorkflowFinding(f.line, "command", f.text, f.message, f.replacement)
        }
        return Checks(out.sortedBy { it.line }, checked)
    }

    /**
     * Whether a local action or reusable workflow exists, with the finding to report if it does
     * not, or null for a use that is not local.
     */
    private fun local(uses: YamlNode): Pair<Boolean, WorkflowFinding>? {
        val written = uses.text?.takeIf { it.startsWith("./") } ?: return null
        // "./.github/workflows/x.yml@main" becomes ".github/workflows/x.yml".
        val target = written.substringBefore('@').removePrefix("./").trimEnd('/')
        if (target.endsWith(".yml") || target.endsWith(".yaml")) {
            return (target in known) to WorkflowFinding(uses.line, "action", written, "There is no workflow $target in this repository.")
        }
        // A folder is an action only when it holds action.yml or action.yaml.
        val held = ACTION_FILES.any { "$target/$it" in known }
        val message =
            if (target in folders) "$target has no action.yml: it is not an action."
            else "There is no action $target in this repository."
        return held to WorkflowFinding(uses.line, "action", written, message)
    }

    private companion object {
        const val EXPRESSION = "\${{"

        /** The files that make a folder a local action. */
        val ACTION_FILES = listOf("action.yml", "action.yaml")

        val POSIX = setOf("bash", "sh", "zsh")
    }
}
