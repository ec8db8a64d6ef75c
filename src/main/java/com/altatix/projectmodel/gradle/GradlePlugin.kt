package com.altatix.projectmodel.gradle

/**
 * A plugin a build script applies, at its 1-based [line]. An [alias] plugin is written through the
 * version catalog (`alias(libs.plugins.kotlin.jvm)`) and its [id] is the accessor without
 * `libs.plugins.` (`kotlin.jvm`).
 */
data class GradlePlugin(val id: String, val alias: Boolean, val line: Int)
