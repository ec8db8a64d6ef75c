package com.altatix.codemap.workflow

import com.altatix.client.workflow.WorkflowPicture
import com.altatix.client.workflow.WorkflowText
import com.altatix.codemap.overview.WorkflowReader
import com.altatix.codemap.overview.parse.YamlTree
import com.altatix.codemap.readme.ReadmeVerifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads one file as a workflow and draws its picture: its overview, the steps of its jobs, their
 * names, and the findings of its checks against the repository.
 */
class WorkflowFile(
    /** The files of the repository the workflow belongs to. */
    private val files: () -> List<String>,
    private val read: (String) -> String?,
    private val verifier: ReadmeVerifier,
) {
    /**
     * runInterruptible lets cancelling the caller interrupt file reads blocked on the IO
     * dispatcher.
     */
    suspend fun picture(request: WorkflowText): WorkflowPicture =
        runInterruptible(Dispatchers.IO) { draw(request.path, request.text) }

    fun draw(path: String, text: String): WorkflowPicture {
        // Text that does not parse, or whose root is not a mapping, gives an empty picture.
        val root = YamlTree.read(text)?.takeIf { it.mapping } ?: return WorkflowPicture(null)
        // The overview is read over the repository's files, with the given text in place of this file's.
        val all = files().toMutableList().apply { if (path !in this) add(path) }
        // A file that read cannot return is taken as empty text.
        val overview = WorkflowReader(all) { if (it == path) text else read(it).orEmpty() }.read().firstOrNull { it.file == path }
        val source = SourceLines(text)
        val jobs = root["jobs"]?.children.orEmpty().filter { it.key != null }
        // toMap keeps the last job of any key written twice.
        val steps = jobs.mapNotNull { job -> job.key?.let { it to StepList.of(job) } }.toMap()
        val checks = WorkflowChecks(path, all.toHashSet(), verifier, source).check(root, jobs)
        return WorkflowPicture(overview, steps, WorkflowNames.of(root, source), checks.findings, checks.checked)
    }
}
