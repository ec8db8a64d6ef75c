package com.altatix.codemap

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.Json
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.codemap.insight.FileExplainer
import com.altatix.codemap.insight.LayerNamer
import com.altatix.codemap.insight.TourNarrator
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.workspace.WorkspaceManager
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Codebase explanation, one run at a time.
 *
 * It explains the source files in batches and keeps each result under the file's content hash, so a file that has not changed is not explained again. It then names the layers and writes the tour. A run can be stopped, and the next one picks up the files that are still unexplained.
 */
internal class ExplainRun(
  private val workspace: WorkspaceManager,
  private val store: CodeMapStore,
  // Null when AI is off.
  private val models: AiModels?,
  private val notifier: Notifier,
  // Estimated cost of the given input and output tokens on a model, for the given purposes; null when it cannot be priced.
  private val estimate: (String, Long, Long, List<String>) -> Double?,
  private val current: suspend () -> CodeMap,
) : AutoCloseable {

  /**
   * With a supervisor job, a run that fails does not cancel the scope, so later starts can still
   * launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  internal val status = MutableStateFlow(ExplainStatusResponse(state = ExplainState.IDLE.id))
  val changes: StateFlow<ExplainStatusResponse> = status.asStateFlow()

  private val explaining = AtomicReference<Job?>(null)

  suspend fun status(): ExplainStatusResponse = withContext(Dispatchers.IO) {
    val last = status.value
    // A status left from another root than the open one starts over as idle.
    val live = if (last.root != null && last.root != workspace.root?.toString()) ExplainStatusResponse(state = ExplainState.IDLE.id) else last
    // While a run is going, the status in memory is answered without reading the store.
    if (ExplainState.of(live.state) == ExplainState.RUNNING) return@withContext live
    // When the map cannot be read, only the AI availability is refreshed on the last status.
    val map = runCatching { current() }.getOrNull() ?: return@withContext live.copy(aiAvailable = models?.settings?.available == true)
    counts(map, live)
  }

  suspend fun start(): ExplainStatusResponse {
    val models = models?.takeIf { it.settings.available }
        ?: throw AiFailure("AI_OFF", "Set up AI in Settings to explain this codebase.")
    // The run explains the map as it currently is.
    val map = current()
    val root = map.root
    val starting = withContext(Dispatchers.IO) {
      // The counts are computed before the running state is claimed, so a start that loses the
      // race has done this read for nothing.
      counts(map, ExplainStatusResponse(state = ExplainState.RUNNING.id, requestId = UUID.randomUUID().toString(), reason = "Starting"))
    }
    // The check and the start are one step, so two concurrent starts cannot both run.
    while (true) {
      val current = status.value
      // A run is already going, so its status is returned and no job is launched.
      if (ExplainState.of(current.state) == ExplainState.RUNNING) return current
      // The set only succeeds against the exact value just read; if another start wrote in
      // between, the loop reads again and then returns that run's status.
      if (status.compareAndSet(current, starting)) break
    }
    // Started lazily so the job is stored in explaining before it runs, and a stop that comes
    // right after start can cancel it.
    val job = scope.launch(start = CoroutineStart.LAZY) {
      val running = notifier.begin(Work("codemap-explain", "Codebase explanation", root, link = Link.map()))
      try {
        run(models, map, root, starting)
      } finally {
        // The notification ends with the run, however it ends.
        withContext(NonCancellable) {
          running.end()
        }
      }
    }
    job.invokeOnCompletion {
      // A run that never reached its own handler, such as one cancelled before it got going, still ends as stopped. The guard keeps the state the run set when it set one.
      status.compareAndSet(
        starting,
        starting.copy(state = ExplainState.STOPPED.id, reason = "Stopped before any file was explained."),
      )
    }
    explaining.set(job)
    job.start()
    return starting
  }

  fun stop(): ExplainStatusResponse {
    // Cancelling a job that has already finished does nothing, so stop is harmless after a run
    // ends.
    explaining.get()?.cancel()
    val current = status.value
    return if (ExplainState.of(current.state) == ExplainState.RUNNING) {
      // The run sets the stopped state itself when it ends; what was already stored is kept.
      current.copy(reason = "Stopping")
    } else {
      current
    }
  }

  /**
   * Every run launched in the scope is cancelled along with it.
   */
  override fun close() = scope.cancel()

  private suspend fun run(models: AiModels, map: CodeMap, root: String, starting: ExplainStatusResponse) {
    // What a stop at this point reports.
    var stopped = "Stopped before any file was explained."
    try {
      // Drop insights for files that are no longer in the map.
      store.prune(root, map.files.keys)
      val explainer = FileExplainer(models, workspace)
      // The light model is preferred when one is set; the counts report the same choice.
      val model = models.settings.lightModel ?: models.settings.model
      val known = store.insights(root)
      // Files whose stored insight matches their hash and prompt version are skipped.
      val pending = map.files.values.filter(DefaultCodeMapManager::explainable).filterNot { file ->
        val insight = known[file.path]
        insight != null && insight.hash == file.hash && insight.promptVersion == FileExplainer.PROMPT_VERSION
      }
      var read = 0
      var kept = 0
      status.value = starting.copy(
        reason = if (pending.isEmpty()) "Every file is explained" else "Explaining files",
        total = pending.size,
      )
      for (batch in pending.chunked(FileExplainer.BATCH)) {
        // A stop during this batch reports only the files already done.
        stopped = "Stopped after $read of ${pending.size} files. What was explained is kept."
        // The store is read again for each batch, so insights put by earlier batches of this run
        // are included.
        val fresh = explainer.explain(map, batch, store.insights(root), model)
        // Stored before the next batch, so a stop keeps what was explained.
        store.put(root, fresh)
        read += batch.size
        // This can be less than the batch size when some files get no usable answer; the
        // difference is reported as left unexplained.
        kept += fresh.size
        status.value = status.value.copy(done = read, reason = "Read $read of ${pending.size} files, explained $kept")
      }
      for (stage in stages(models, map, root)) {
        stopped = stage.stopped
        status.value = status.value.copy(reason = stage.running)
        stage.step()
      }
      val withheld = pending.size - kept
      val note = if (withheld == 0) "" else " $withheld left unexplained: the model gave no usable answer for them."
      // The final counts come from the map as it is after the layers and tour stages.
      val finished = current()
      // One file reads as "Explained 1 file", and any other count takes the plural.
      finish(finished, ExplainState.DONE, "Explained $kept file${if (kept == 1) "" else "s"}, named the layers and wrote the tour.$note")
    } catch (e: CancellationException) {
      // Report the stop even though the coroutine is being cancelled.
      withContext(NonCancellable) { finish(map, ExplainState.STOPPED, stopped) }
      // Rethrown so the coroutine still ends as cancelled after the stopped state is set.
      throw e
    } catch (e: AiFailure) {
      // A failure with the AI_STOPPED code is reported as a stop, not a failure.
      finish(map, if (e.code == "AI_STOPPED") ExplainState.STOPPED else ExplainState.FAILED, e.message)
    } catch (e: Exception) {
      System.err.println("Codebase map: explaining failed: ${e.message}")
      // The shown message is cut to 200 characters, or is the exception's class name when it has none.
      val detail = e.message?.take(200) ?: e.javaClass.simpleName
      finish(map, ExplainState.FAILED, "Explaining stopped: $detail. What was explained is kept.")
    }
  }

  private class Stage(val running: String, val stopped: String, val step: suspend () -> Unit)

  // The steps after the files are explained, each with its status text and what a stop during it reports.
  private fun stages(models: AiModels, map: CodeMap, root: String): List<Stage> {
    return listOf(
      Stage("Naming the layers", "Stopped while naming the layers. The files' explanations are kept.") { nameLayers(models, map, root) },
      Stage("Writing the tour", "Stopped while writing the tour. The files' explanations and the layers are kept.") { writeTour(models, root) },
    )
  }

  // Names the layers unless stored names exist and still match the map's fingerprint.
  private suspend fun nameLayers(models: AiModels, map: CodeMap, root: String) {
    val insights = store.insights(root)
    val previous = store.document(root, "layers")?.body
      ?.let { runCatching { Json.mapper.readValue(it, Array<NamedLayer>::class.java).toList() }.getOrNull() }.orEmpty()
    val fingerprint = DefaultCodeMapManager.layersFingerprint(map, insights)
    // A stored body that cannot be parsed leaves previous empty, so the layers are named again
    // even when the fingerprint matches.
    if (previous.isNotEmpty() && store.document(root, "layers")?.fingerprint == fingerprint) return
    val named = LayerNamer(models).name(map, insights, previous)
    // An empty answer leaves the stored document as it was.
    if (named.isNotEmpty()) store.putDocument(root, "layers", fingerprint, Json.write(named), models.settings.model)
  }

  // Writes the tour unless the stored one still matches the map's fingerprint.
  private suspend fun writeTour(models: AiModels, root: String) {
    // The map is read again here instead of reusing the one the run started with.
    val layered = current()
    val fingerprint = DefaultCodeMapManager.tourFingerprint(layered)
    if (store.document(root, "tour")?.fingerprint == fingerprint) return
    val steps = TourNarrator(models, workspace).narrate(layered, store.insights(root))
    // An empty tour leaves the stored one in place.
    if (steps.isNotEmpty()) store.putDocument(root, "tour", fingerprint, Json.write(steps), models.settings.model)
  }

  private suspend fun finish(map: CodeMap, state: ExplainState, reason: String?) {
    // The counts are computed again from the store, so the totals reflect what was actually kept.
    status.value = counts(map, status.value.copy(state = state.id, reason = reason))
  }

  private suspend fun counts(map: CodeMap, status: ExplainStatusResponse): ExplainStatusResponse {
    val insights = store.insights(map.root)
    val files = map.files.values.filter(DefaultCodeMapManager::explainable)
    val kept = files.count {
      val insight = insights[it.path]
      insight != null && insight.hash == it.hash && insight.promptVersion == FileExplainer.PROMPT_VERSION
    }
    // An insight whose hash matches but whose prompt version is old counts as neither done nor
    // stale, though it is still counted as unexplained.
    val stale = files.count { file -> insights[file.path]?.let { it.hash != file.hash } == true }
    val unexplained = files.size - kept
    val settings = models?.settings
    // The estimate covers only the files without a current insight, asked in batches of 20.
    val requests = (unexplained + FileExplainer.BATCH - 1) / FileExplainer.BATCH
    // With 45 unexplained files and batches of 20, requests is 3, so input is 45 times the
    // per-file tokens plus 3 times the per-call tokens.
    val input = unexplained * FileExplainer.INPUT_TOKENS_PER_FILE + requests * FileExplainer.INPUT_TOKENS_PER_CALL
    val output = unexplained * FileExplainer.OUTPUT_TOKENS_PER_FILE
    // The file summaries and the narration are priced separately; no total when either has no price.
    val dollars = settings?.let {
      val summaries = estimate(DefaultCodeMapManager.meterModel(it, true), input, output, LIGHT_PURPOSES)
      val narration = estimate(DefaultCodeMapManager.meterModel(it, false), NARRATION_INPUT, NARRATION_OUTPUT, MAIN_PURPOSES)
      if (summaries != null && narration != null) summaries + narration else null
    }
    return status.copy(
      filesTotal = files.size,
      filesDone = kept,
      filesStale = stale,
      filesPending = unexplained,
      inputTokens = input + NARRATION_INPUT,
      outputTokens = output + NARRATION_OUTPUT,
      estimatedCostUsd = dollars,
      model = settings?.let { it.lightModel ?: it.model },
      aiAvailable = settings?.available == true,
      root = map.root,
    )
  }

  companion object {
    // Estimated tokens for naming the layers and writing the tour.
    private const val NARRATION_INPUT = 18_000L
    private const val NARRATION_OUTPUT = 3_000L

    private val LIGHT_PURPOSES = listOf("codemap-summaries", "title", "follow-ups", "summary")
    private val MAIN_PURPOSES = listOf("codemap-tour", "codemap-layers", "codemap-domains", "chat")
  }
}
