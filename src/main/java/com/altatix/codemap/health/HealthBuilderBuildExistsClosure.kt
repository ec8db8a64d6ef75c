package com.altatix.codemap.health

import com.altatix.codemap.overview.fact.OpenFolder

internal class HealthBuilderBuildExistsClosure(private val folder: OpenFolder) : (String) -> Boolean {
  override fun invoke(p1: String): Boolean = folder.has(p1)
}
