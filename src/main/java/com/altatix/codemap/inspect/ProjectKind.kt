/*
 * Records which build system a folder uses and the build file that revealed it.
 */
package com.altatix.codemap.inspect

/**
 * buildFile keeps the folder prefix, so folder "app" yields "app/build.gradle.kts".
 */
data class ProjectKind(val id: String, val label: String, val buildFile: String)
