/*
 * Orders links by calls plus references, highest first. For example, 3 calls and 4 references (7)
 * sort before 5 calls and 0 references (5).
 */
package com.altatix.codemap.knowledge

import com.altatix.client.response.StartLink

internal class StartPageLinksInlinedSortedByDescendingClosure : Comparator<StartLink> {
    override fun compare(a: StartLink, b: StartLink) = compareValues(
        b.calls + b.references,
        a.calls + a.references,
    )
}
