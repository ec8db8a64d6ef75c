package com.altatix.codemap.inspect.references

/**
 * A link with a [title], the [site] it lives on, and its [url].
 */
data class LearnLink(val title: String, val site: String, val url: String)
