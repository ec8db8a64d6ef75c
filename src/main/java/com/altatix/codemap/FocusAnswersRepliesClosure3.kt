/*
 * Wraps PageFocus.readable as a (String) -> Boolean, passing each path to the given companion.
 */
package com.altatix.codemap

import com.altatix.codemap.inspect.focus.PageFocus

/** Function reference to PageFocus.readable. */
internal class FocusAnswersRepliesClosure3(private val receiver: PageFocus.Companion) : (String) -> Boolean {
    override fun invoke(path: String): Boolean = receiver.readable(path)
}
