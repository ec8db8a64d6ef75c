/*
 * Wraps another app comparator and, only where it returns zero, orders the two apps by path
 * instead.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewApp

class OverviewBuilderBuildInlinedThenByClosure(
    private val previous: Comparator<OverviewApp>,
) : Comparator<OverviewApp> {
    override fun compare(
        a: OverviewApp,
        b: OverviewApp,
    ): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.path, b.path)
}
