/*
 * Reads one batch of files on the IO dispatcher, analyzes the readable ones together, and stores
 * each file's findings and pattern matches by path with a hash-and-stamp marker. The class is a
 * suspend function of the caller's scope, and reading finishes before analysis starts.
 */
package com.altatix.codemap.health.findings

import com.altatix.codemap.MapFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue

/** Reads the files of one batch, runs the health checks on them, and files the results. */
internal class CodeFindingsFindClosure2x2x1(
    private val findings: CodeFindings,
    private val root: Path,
    private val failed: ConcurrentLinkedQueue<String>,
    private val notes: ConcurrentLinkedQueue<String>,
    private val stamp: String,
    private val batch: List<MapFile>,
    private val read: (String) -> String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A read that returns null is dropped the same way as a failed one, so this list may be
        // shorter than the batch, or empty.
        val changed =
            runInterruptible(Dispatchers.IO) {
                // Files that cannot be read are skipped; an interrupt stops the reading.
                batch.mapNotNull { f ->
                    scope.runCatching { read(f.path) }.onFailure { if (it is InterruptedException) throw it }.getOrNull()?.let { f to it }
                }
            }
        // Grouping by file lets each path below look up only its own findings.
        val found = findings.analyze(findings.perFile, changed.map { (f, text) -> findings.whole(f.path, text) }, root, failed, notes)
            .groupBy { it.file }
        for ((file, text) in changed) {
            // Files without a language get no pattern matches.
            val patterns = file.language?.let { findings.patterns(file.path, it, text) }.orEmpty()
            // With hash "ab" and stamp "s1" the marker is "ab@s1", or "@s1" when the hash is null;
            // any earlier entry for the path is replaced.
            findings.kept[file.path] = "${file.hash.orEmpty()}@$stamp" to (found[file.path].orEmpty() + patterns)
        }
    }
}
