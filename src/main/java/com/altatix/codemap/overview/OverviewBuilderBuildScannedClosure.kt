/*
 * Wraps an EntryPoints instance as a function from a list of files to the ApiScan its scan
 * returns.
 */
package com.altatix.codemap.overview

import com.altatix.apidoc.ApiScan
import com.altatix.codemap.overview.build.EntryPoints

internal class OverviewBuilderBuildScannedClosure(
    private val entryPoints: EntryPoints,
) : (List<String>) -> ApiScan {
    override fun invoke(files: List<String>): ApiScan = entryPoints.scan(files)
}
