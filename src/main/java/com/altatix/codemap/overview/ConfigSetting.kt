/*
 * Records a setting name with a file and line; required defaults to true and example to false.
 */
package com.altatix.codemap.overview

data class ConfigSetting(
    val name: String,
    val file: String,
    val line: Int,
    val note: String? = null,
    val required: Boolean = true,
    val example: Boolean = false,
)
