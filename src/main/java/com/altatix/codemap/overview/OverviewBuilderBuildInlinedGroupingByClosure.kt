package com.altatix.codemap.overview

import com.altatix.apidoc.ApiSocket

/** Groups sockets by the file they come from. */
class OverviewBuilderBuildInlinedGroupingByClosure(
    private val sockets: Iterable<ApiSocket>,
) : Grouping<ApiSocket, String> {
    /**
     * Every call starts a new iteration over the same sockets.
     */
    override fun sourceIterator(): Iterator<ApiSocket> = sockets.iterator()

    /**
     * The group key is the path of the socket's source file.
     */
    override fun keyOf(element: ApiSocket): String = element.source.file
}
