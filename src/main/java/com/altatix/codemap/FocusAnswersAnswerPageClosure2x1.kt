/*
 * Builds an InspectPage for one path as a suspend function object, choosing a folder or file
 * inspector by the flag and asking it once per listed section.
 */
package com.altatix.codemap

import com.altatix.codemap.inspect.FileInspector
import com.altatix.codemap.inspect.FolderInspector
import com.altatix.codemap.inspect.focus.InspectPage
import kotlinx.coroutines.CoroutineScope

/** Builds a page snapshot with every section of the focused file or folder computed once. */
internal class FocusAnswersAnswerPageClosure2x1(
  private val folder: Boolean,
  private val map: CodeMap,
  private val owner: FocusAnswers,
  private val at: String,
) : suspend (CoroutineScope) -> InspectPage {
  override suspend fun invoke(scope: CoroutineScope): InspectPage {
    // Both branches yield a section-to-result map, and associateWith keeps the order of SECTIONS.
    val sections = if (folder) {
      val fi = FolderInspector(map, owner.workspace, descriptions = owner.descriptions)
      FolderInspector.SECTIONS.associateWith { fi.section(at, it) }
    } else {
      // Only the file inspector also gets the store's insights for this map's root.
      val fi = FileInspector(map, owner.store.insights(map.root), owner.workspace, descriptions = owner.descriptions)
      FileInspector.SECTIONS.associateWith { fi.section(at, it) }
    }
    return InspectPage(at, folder, sections)
  }
}
