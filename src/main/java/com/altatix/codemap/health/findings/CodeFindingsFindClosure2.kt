package com.altatix.codemap.health.findings

import com.altatix.codemap.CodeMap
import com.altatix.codemap.health.catalog.WeedCatalog
import com.altatix.codemap.insight.Keys
import com.altatix.staticanalysis.AnalysisInput
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runInterruptible

/** One run: reuse tool results for unchanged files, ask the engines per chunk of changed
 * files in parallel, then run the project-wide tools when a file in their scope changed. */
internal class CodeFindingsFindClosure2(
    private val map: CodeMap,
    private val codeFindings: CodeFindings,
    private val root: Path,
    private val read: (String) -> String?,
) : suspend (CoroutineScope) -> FindingsRun {
    override suspend fun invoke(scope: CoroutineScope): FindingsRun {
        // Concurrent queues, because parallel chunks append to them at once.
        val failed = ConcurrentLinkedQueue<String>()
        val notes = ConcurrentLinkedQueue<String>()
        // Pruning kept to the live paths drops entries for deleted, recategorized or oversized
        // files.
        val files =
            map.files.values
                .filter { it.category in CodeFindings.ANALYZED && it.lines <= CodeFindings.MAX_LINES }
                .also { live -> codeFindings.kept.keys.retainAll(live.map { it.path }.toSet()) }

        // Stamp what actually governs the answers, so an unchanged file means a safely reused run.
        val stamp = runInterruptible(Dispatchers.IO) {
            codeFindings.perFile.joinToString("|") { it.stamp(AnalysisInput(emptyList(), root)) }
        }

        // Reuse needs a known hash and a kept key equal to "hash@stamp". For example, hash "ab12"
        // with stamp "s1|s2" gives "ab12@s1|s2", so any change to a tool stamp sends every file
        // back to the engines.
        val (reused, fresh) =
            files.partition { f -> f.hash != null && codeFindings.kept[f.path]?.first == "${f.hash}@$stamp" }
        codeFindings.hits.addAndGet(reused.size.toLong())
        codeFindings.loads.addAndGet(fresh.size.toLong())

        fresh.chunked(CodeFindings.BATCH).map { group ->
            scope.async(
                Dispatchers.Default,
                block = CodeFindingsFindClosure2x2x1(codeFindings, root, failed, notes, stamp, group, read),
            )
        }.awaitAll()

        // The project-wide tools see the whole project; recompute only when a file in their scope changes.
        val acrossKey = Keys.sha(
            files.filter { f -> codeFindings.acrossFiles.any { it.appliesTo(f.path) } }
                .joinToString("\n") { "${it.path}:${it.hash}" },
        )
        // flows holds only the last project-wide result, reused while the scoped paths and hashes
        // match.
        val across =
            codeFindings.flows.get()?.takeIf { it.first == acrossKey }?.second ?: run {
                val texts =
                    runInterruptible(Dispatchers.IO) {
                        // A file that throws or reads as null is left out of the texts without a
                        // note.
                        files.filter { f -> codeFindings.acrossFiles.any { it.appliesTo(f.path) } }
                            .mapNotNull { f ->
                                runCatching { read(f.path) }.getOrNull()?.let { codeFindings.whole(f.path, it) }
                            }
                    }
                codeFindings.analyze(codeFindings.acrossFiles, texts, root, failed, notes).also {
                    codeFindings.flows.set(acrossKey to it)
                }
            }

        // A tool still "ran" when every file it reads was unchanged and came from the cache.
        val ran =
            (codeFindings.perFile + codeFindings.acrossFiles)
                .filter { a -> files.any { a.appliesTo(it.path) } }
                .map { CodeFindings.TOOLS[it.id] ?: it.name } +
                // With no declared patterns in the catalog, no ast-grep run is listed.
                if (WeedCatalog.ALL.any { it.patterns.isNotEmpty() }) listOf("ast-grep (the catalog's patterns)") else emptyList()
        codeFindings.acrossFiles.filter { a -> files.none { a.appliesTo(it.path) } }
            .forEach { notes.add("${CodeFindings.TOOLS[it.id] ?: it.name} did not run: this build has no engine for it, or no file it reads.") }

        // This runs after awaitAll so the chunks have finished; a file with no kept entry adds no
        // findings.
        val out = files.flatMap { codeFindings.kept[it.path]?.second.orEmpty() }

        // distinct() collapses the same message reported by several chunks.
        return FindingsRun(out + across, ran, files.size, fresh.size, failed.distinct(), notes.distinct())
    }
}
