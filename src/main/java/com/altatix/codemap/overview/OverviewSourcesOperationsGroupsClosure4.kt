/*
 * Adapts FileNames.isCompose into a predicate on a name, usable to filter file names.
 */
package com.altatix.codemap.overview

import com.altatix.codemap.overview.parse.FileNames

internal class OverviewSourcesOperationsGroupsClosure4(private val receiver: FileNames) : (String) -> Boolean {
  override fun invoke(name: String): Boolean = receiver.isCompose(name)
}
