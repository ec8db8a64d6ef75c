/*
 * Orders StartLanguage entries by lines, most first, since a and b are swapped in the
 * compareValues call.
 */
package com.altatix.codemap.knowledge

import com.altatix.client.response.StartLanguage

internal class StartPageFactsInlinedSortedByDescendingClosure : Comparator<StartLanguage> {
    override fun compare(a: StartLanguage, b: StartLanguage) = compareValues(b.lines, a.lines)
}
