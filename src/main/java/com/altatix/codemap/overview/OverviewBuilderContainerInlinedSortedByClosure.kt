/*
 * Sorts paths whose file name is exactly Dockerfile ahead of all other paths.
 */
package com.altatix.codemap.overview

import com.altatix.codemap.overview.parse.FileNames

class OverviewBuilderContainerInlinedSortedByClosure : Comparator<String> {
    override fun compare(
        a: String,
        b: String,
    ): Int {
        // All other names rank 1 and tie, so a stable sort keeps them in their input order.
        val ra = if (FileNames.name(a) == "Dockerfile") 0 else 1
        val rb = if (FileNames.name(b) == "Dockerfile") 0 else 1
        return compareValues(ra, rb)
    }
}
