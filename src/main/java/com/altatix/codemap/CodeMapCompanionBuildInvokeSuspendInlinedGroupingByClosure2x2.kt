/*
 * Lazy Grouping that buckets map links by destination, for counting or folding per target.
 */
package com.altatix.codemap

/** [Grouping] of [MapLink]s by their target. */
class CodeMapCompanionBuildInvokeSuspendInlinedGroupingByClosure2x2(private val source: Iterable<MapLink>) : Grouping<MapLink, String> {
  override fun sourceIterator(): Iterator<MapLink> = source.iterator()
  /**
   * The source is read only when an aggregation runs.
   */
  override fun keyOf(element: MapLink): String = element.to
}
