/*
 * Wraps a kept page snapshot and the asked words as a suspend function object that re-runs the
 * focus on demand.
 */
package com.altatix.codemap

import com.altatix.client.response.InspectFocusResponse
import com.altatix.codemap.inspect.focus.InspectPage
import com.altatix.codemap.inspect.focus.PageFocus
import kotlinx.coroutines.CoroutineScope

/** Re-runs the focus over the kept page snapshot. */
internal class FocusAnswersAnswerClosure2x1(
  private val reinspect: PageFocus,
  private val page: InspectPage,
  private val asked: String,
) : suspend (CoroutineScope) -> InspectFocusResponse {
  /**
   * The result depends only on the page and words given at construction.
   */
  override suspend fun invoke(scope: CoroutineScope): InspectFocusResponse =
    reinspect.byWords(page, asked)
}
