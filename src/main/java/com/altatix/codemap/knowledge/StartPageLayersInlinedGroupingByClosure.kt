/*
 * Groups StartPart items by their layer string, for use with Kotlin Grouping operations such as
 * eachCount or fold. Each sourceIterator call starts a fresh pass over the source.
 */
package com.altatix.codemap.knowledge

import com.altatix.client.response.StartPart

internal class StartPageLayersInlinedGroupingByClosure(
    private val source: Iterable<StartPart>
) : Grouping<StartPart, String> {
    override fun sourceIterator(): Iterator<StartPart> {
        return source.iterator()
    }

    override fun keyOf(element: StartPart): String {
        return element.layer
    }
}
