/*
 * Adapts an iterable of overview apps to Kotlin's Grouping keyed by kind, so callers can count or
 * fold apps per kind.
 */
package com.altatix.codemap

import com.altatix.client.response.OverviewApp

/** Groups overview apps by their kind. */
class StartHereTextContentsLambdaInlinedGroupingByClosure0x1(private val source: Iterable<OverviewApp>) :
    Grouping<OverviewApp, String> {
    override fun sourceIterator(): Iterator<OverviewApp> = source.iterator()

    override fun keyOf(element: OverviewApp): String = element.kind
}
