/*
 * Lets Kotlin's grouping operations, such as eachCount, run over findings keyed by their kind
 * string.
 */
package com.altatix.codemap.readme

import com.altatix.client.readme.ReadmeFinding

/** Groups findings by their kind. */
class ReadmeVerifierVerifyInlinedGroupingByClosure(
    val source: Iterable<ReadmeFinding>,
) : Grouping<ReadmeFinding, String> {
    override fun sourceIterator() = source.iterator()

    override fun keyOf(element: ReadmeFinding) = element.kind
}
