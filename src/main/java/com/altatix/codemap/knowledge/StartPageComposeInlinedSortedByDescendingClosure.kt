/*
 * Orders StartPart items by their lines count, largest first, because b is passed to compareValues
 * before a.
 */
package com.altatix.codemap.knowledge

import com.altatix.client.response.StartPart

internal class StartPageComposeInlinedSortedByDescendingClosure : Comparator<StartPart> {
    override fun compare(a: StartPart, b: StartPart) = compareValues(b.lines, a.lines)
}
