/*
 * Plain value holder for a layer, with equality given by its data class fields.
 */
package com.altatix.codemap

data class NamedLayer(
    val id: String,
    val name: String,
    val description: String,
    val prefixes: List<String>,
)
