/*
 * Immutable record describing one endpoint; data class gives value equality and copy().
 */
package com.altatix.codemap.overview

data class OverviewEndpoint(
    val app: String,
    val method: String,
    val path: String,
    val framework: String,
    val file: String,
    val line: Int,
)
