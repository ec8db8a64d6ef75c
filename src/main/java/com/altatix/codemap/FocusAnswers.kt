package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.InspectFocusResponse
import com.altatix.codemap.inspect.focus.PageFocus
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope

/**
 * Caches inspector focus answers in memory, and the model replies behind them in memory
 * and, once registered with a disk cache, on disk.
 */
class FocusAnswers(
  scope: CoroutineScope,
  internal val workspace: WorkspaceManager,
  internal val store: CodeMapStore,
  internal val notifier: Notifier,
  internal val descriptions: KeptDescriptions? = null,
) {
  // Answer key: the map's root and version, the focus slot and the model.
  private data class Asked(val root: String, val version: String, val slot: String, val model: String?)

  private val answers = MemoryCache<Asked, InspectFocusResponse>(scope, MemoryPolicy(MAX_ANSWERS, ANSWER_IDLE))

  // Replies stored as UTF-8 text. The disk space is attached by [register]; this cache is
  // the memory tier over it.
  internal val replies: KeptAnswers<String> =
    KeptAnswers(
      scope,
      MemoryPolicy(MAX_REPLIES, REPLY_IDLE),
      { it.toByteArray(Charsets.UTF_8) },
      { it.toString(Charsets.UTF_8) },
      FocusAnswersRepliesClosure3(PageFocus.Companion),
    )

  suspend fun answer(
    map: CodeMap,
    at: String,
    folder: Boolean,
    asked: String,
    ai: AiModels?,
  ): InspectFocusResponse? {
    // The model is part of the key, so answers from different models are kept apart.
    val model = ai?.let(PageFocus.Companion::model)
    // For example, folder "src/app" asked "Main" gives "dir:src/app#main", so questions differing
    // only in case share one answer.
    val slot = "${if (folder) "dir" else "file"}:$at#${asked.lowercase()}"
    // Root and version are in the key, so a new map version misses every older answer, and the
    // closure supplies the answer then.
    return answers.get(
      Asked(map.root, map.version, slot, model),
      FocusAnswersAnswerClosure2(map, this, ai, asked, model, slot, folder, at),
    )
  }

  /**
   * Put the replies on disk under a named, versioned space, when [disk] is given, and
   * register both caches. Without [disk] the replies stay in memory only.
   */
  fun register(registry: CacheRegistry, disk: DiskCache?) {
    // A null disk or a null space leaves the replies in memory only, yet both caches are still
    // registered below.
    disk?.space(SPACE, VERSION, DiskPolicy(DISK_IDLE))?.let {
      replies.keepOn(it)
      registry.register(it)
    }
    registry.register("Inspector · focus replies", replies)
    registry.register("Inspector · focus answers", answers)
  }

  companion object {
    const val MAX_ANSWERS = 200L
    val ANSWER_IDLE: Duration = Duration.ofMinutes(30)

    // Disk space name and format version for the replies.
    const val SPACE = "codemap-focus-replies"
    const val VERSION = 1

    const val MAX_REPLIES = 500L
    val REPLY_IDLE: Duration = Duration.ofHours(24)

    /**
     * Disk entries may sit idle far longer than the 24-hour memory tier allows.
     */
    val DISK_IDLE: Duration = Duration.ofDays(90)
  }
}
