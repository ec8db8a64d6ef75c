/*
 * Lazy Grouping that buckets map links by origin, for counting or folding per source.
 */
package com.altatix.codemap

/** [Grouping] of [MapLink]s by their source. */
class CodeMapCompanionBuildInvokeSuspendInlinedGroupingByClosure2x3(private val source: Iterable<MapLink>) : Grouping<MapLink, String> {
  override fun sourceIterator(): Iterator<MapLink> = source.iterator()
  /**
   * Links with the same from value land in one group.
   */
  override fun keyOf(element: MapLink): String = element.from
}
