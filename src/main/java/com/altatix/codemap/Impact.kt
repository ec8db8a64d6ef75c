package com.altatix.codemap

import com.altatix.changes.ChangeManager
import com.altatix.client.response.FlowNode
import com.altatix.client.response.ImpactCount
import com.altatix.client.response.ImpactFile
import com.altatix.client.response.ImpactResponse
import com.altatix.git.GitRepository
import com.altatix.workspace.WorkspaceManager
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs

/**
 * Tells you what changing a file or a function can reach, so a reviewer
 * knows what to look at.
 *
 * It is a walk that starts from what changed and moves outward one caller
 * at a time, counting how many steps away each file is.
 */
class Impact(
  private val workspace: WorkspaceManager,
  private val review: ChangeManager?,
) {

  /**
   * What a change between two points in history can reach.
   *
   * We map the diff onto functions and trace outwards from those.
   * Callers come from the graph, which is built from the files on disk,
   * not from either end of the range.
   */
  suspend fun ofRange(
    map: CodeMap,
    base: String?,
    head: String?,
  ): ImpactResponse {
    val mgr = review ?: return ImpactResponse(
      label = "No Git range",
      layers = emptyList(),
      changed = emptyList(),
      affected = emptyList(),
      tests = emptyList(),
      notes = listOf("Code review is not available here."),
    )

    val reviewed = mgr.review(base, head)

    // File → the functions that actually changed, not merely the file.
    val changed: MutableMap<String, List<FlowNode>> = mutableMapOf()
    val notes = mutableListOf<String>()

    // The review names files from the repository's top, the map from the root, which can be a folder inside it.
    val inside = workspace.root?.let { root -> GitRepository.find(root)?.use { it.root.toRealPath().relativize(root.toRealPath()).toString() } }.orEmpty()

    for (file in reviewed.changedFiles) {
      // The review names files from the repository's top, so "app/src/A.kt" becomes "src/A.kt"
      // when the root is "app". A file outside the root keeps its path after removePrefix, so
      // takeIf turns it to null and it is skipped.
      val path = if (inside.isEmpty()) file.path else file.path.removePrefix("$inside/").takeIf { it != file.path } ?: continue
      if (file.status == "deleted") {
        notes += "$path was deleted; its old callers are not in the index any more."
        continue
      }

      val functions = mgr.runCatching {
        // The diff gets the repository-relative path and old path, not the root-relative one.
        diff(reviewed.base.rev, reviewed.head.rev, file.path, file.oldPath).functions
      }.onFailure {
        // Cancellation must still stop the coroutine rather than become a note.
        if (it is CancellationException) throw it
        notes += "$path could not be compared (${it.message}); its callers are not traced."
      }.getOrDefault(emptyList())

      val indexed = map.functions.values.filter { it.file == path && it.kind != "class" }

      // A diff name such as "Foo.bar(Int)" is cut to "bar". Among same-named functions in the
      // file, the one whose start line is nearest the changed head wins. Without a head line every
      // candidate scores 0 and the first is taken.
      val fns = functions.filter { it.status != "removed" }
        .mapNotNull { function ->
          val name = function.name.substringAfterLast('.').substringBefore('(')
          indexed
            .filter { it.label.substringBefore('(') == name }
            .minByOrNull { abs(it.startLine - (function.headStart ?: it.startLine)) }
        }
        .distinctBy { it.id }

      // A file whose changes match no indexed function is still listed as changed, but it seeds
      // nothing.
      changed[path] = fns
    }

    if (reviewed.head.sha != null) {
      notes += "Callers come from the index of the files on disk, which may differ from ${reviewed.head.label}."
    }

    return trace(map, changed, "${reviewed.base.label} → ${reviewed.head.label}", reviewed.base.rev, reviewed.head.rev, notes)
  }

  fun ofSymbol(
    map: CodeMap,
    symbolId: String,
  ): ImpactResponse? {
    // An unknown id gives null rather than an empty response.
    val function = map.functions[symbolId] ?: return null
    val changed = linkedMapOf(function.file to listOf(function))
    return trace(map, changed, "If ${listOf(function.owner, function.label).filter { it.isNotEmpty() }.joinToString(".")} changes", null, null, emptyList())
  }

  private fun trace(map: CodeMap, changed: Map<String, List<FlowNode>>, headline: String, base: String?, head: String?, notes: List<String>): ImpactResponse {
    // How far a file is from the change, which of its functions got there first, and through which call.
    data class Reach(
      val level: Int,
      val functions: MutableSet<String>,
      var via: String,
      val line: Int,
    )

    fun layer(path: String) = map.files[path]?.let { map.layerOf(it) } ?: "core"

    val affected = mutableMapOf<String, Reach>()

    // Seed with the files that actually changed — they are depth 0 and
    // are listed even when nothing outside them turns out to matter.
    var frontier = changed.values.flatten()
    // Each function is expanded at most once, so call cycles end.
    val visited = frontier.map { it.id }.toMutableSet()

    for (d in 1..LEVELS) {
      val next = mutableListOf<FlowNode>()
      for (fn in frontier) {
        for (e in workspace.edges(fn.id, incoming = true)) {
          if (e.type != "call") continue
          val caller = map.functions[e.from] ?: continue

          // Callers inside changed files stay at depth 0 and are not listed as affected. They are
          // still walked through below.
          if (!changed.containsKey(caller.file)) {
            // The walk goes one depth at a time, so the first depth to reach a file is its
            // smallest. That first call sets via and line. Callers found at later depths are not
            // added.
            val entry = affected.getOrPut(caller.file) { Reach(d, mutableSetOf(), "${name(caller)} → ${name(fn)}", e.line) }
            if (entry.level == d) entry.functions += name(caller)
          }

          if (visited.add(caller.id)) next += caller
        }
      }
      frontier = next
      if (frontier.isEmpty()) break
    }

    val changedFiles = changed.map { (path, functions) ->
      ImpactFile(
        path,
        level = 0,
        layer = layer(path),
        functions = functions.map { name(it) },
        line = functions.minOfOrNull { it.startLine },
      )
    }

    // Ordering by depth, then path, means the cap drops the farthest files first.
    val affectedFiles = affected.entries
      .sortedWith(compareBy({ it.value.level }, { it.key }))
      .map { (path, reach) ->
        ImpactFile(
          path,
          level = reach.level,
          layer = layer(path),
          functions = reach.functions.take(6),
          via = reach.via,
          line = reach.line,
        )
      }

    // Tests are gathered before the cap, so capped-off files can still appear here.
    val tests = (changedFiles + affectedFiles)
      .map { it.path }
      .filter { map.files[it]?.category == "test" }

    val byLayer = (changedFiles + affectedFiles)
      .groupBy { it.layer }
      .map { (id, files) -> ImpactCount(id, files.count { it.level == 0 }, files.count { it.level > 0 }) }
      .sortedByDescending { it.files }

    return ImpactResponse(
      label = headline,
      base = base,
      head = head,
      changed = changedFiles,
      affected = affectedFiles.take(MAX_AFFECTED),
      tests = tests,
      layers = byLayer,
      notes = notes +
        listOfNotNull(
          if (affectedFiles.size > MAX_AFFECTED) "${affectedFiles.size - MAX_AFFECTED} more affected files are not listed." else null,
        ),
    )
  }

  private fun name(fn: FlowNode) = listOf(fn.owner, fn.label).filter { it.isNotEmpty() }.joinToString(".")

  companion object {
    // How many caller steps to walk outwards from the change.
    const val LEVELS = 3
    private const val MAX_AFFECTED = 400
  }
}
