/*
 * Pairs a project directory with its markers and finds the nearest enclosing Gradle root.
 */
package com.altatix.codemap.overview.build

data class Project(
    val dir: String,
    val markers: List<String>,
) {
    fun groupIn(gradleRoots: List<String>): String? =
        gradleRoots
            .filter { it != dir && (it.isEmpty() || dir.startsWith("$it/")) }
            .maxByOrNull { it.length }
}
