/*
 * Supplies a lazy Kotlin Grouping that groups flow nodes by file, used with aggregations such as
 * eachCount.
 */
package com.altatix.codemap

import com.altatix.client.response.FlowNode

/** [Grouping] of [FlowNode]s by their file. */
class CodeMapCompanionBuildInvokeSuspendInlinedGroupingByClosure2x1(private val source: Iterable<FlowNode>) : Grouping<FlowNode, String> {
  override fun sourceIterator(): Iterator<FlowNode> = source.iterator()
  /**
   * Nodes whose file strings are equal share a group; the string is not normalized.
   */
  override fun keyOf(element: FlowNode): String = element.file
}
