/*
 * Wraps an OpenFolder as a path predicate, answering each path through the folder's has check.
 */
package com.altatix.codemap.health

import com.altatix.codemap.overview.fact.OpenFolder

internal class HealthBuilderBuildExistsClosure(private val folder: OpenFolder) : (String) -> Boolean {
  override fun invoke(path: String): Boolean = folder.has(path)
}
