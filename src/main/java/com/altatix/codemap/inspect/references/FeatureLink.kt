package com.altatix.codemap.inspect.references

/**
 * Ties one import written in a file to the LearnLink it leads to.
 */
data class FeatureLink(
    /** The import path, as the file writes it. */
    val import: String,
    /** The name bound by the import, or null. */
    val identifier: String?,
    val link: LearnLink,
)
