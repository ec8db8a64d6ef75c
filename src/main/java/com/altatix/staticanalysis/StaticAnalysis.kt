package com.altatix.staticanalysis

import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

/** Runs [analyzers] over a set of files, each bounded by [timeout]. */
class StaticAnalysis(private val analyzers: List<StaticAnalyzer>, private val timeout: Duration) {
    /**
     * Every analyzer on the files it applies to, in parallel. Only findings on changed lines are kept.
     * An analyzer that throws or runs out of time is listed in `failed` by name, with the reason in
     * `notes`, and the others' findings still count.
     */
    suspend fun run(input: AnalysisInput): AnalysisResult = coroutineScope {
        val failed = ConcurrentLinkedQueue<String>()
        val notes = ConcurrentLinkedQueue<String>()
        val changed = input.files.associate { it.path to it.changed }
        val findings = analyzers.map { analyzer ->
            async(Dispatchers.Default) {
                val files = input.files.filter { analyzer.appliesTo(it.path) }
                if (files.isEmpty()) return@async emptyList()
                try {
                    withTimeout(timeout.toMillis()) {
                        runInterruptible { analyzer.analyze(input.copy(files = files)) { notes += "${analyzer.name}: $it" } }
                    }
                } catch (e: Exception) {
                    if (e is CancellationException && e !is TimeoutCancellationException) throw e
                    failed += analyzer.name
                    notes += "${analyzer.name}: ${e.message ?: e.javaClass.simpleName}"
                    emptyList()
                }
            }
        }.awaitAll().flatten().filter { changed[it.file]?.contains(it.line) == true }
        AnalysisResult(findings, failed.toList(), notes.toList())
    }
}

/** What one [StaticAnalysis.run] found, which analyzers [failed] (by name), and their [notes]. */
data class AnalysisResult(val findings: List<StaticFinding>, val failed: List<String>, val notes: List<String>)
