package com.altatix.codemap.overview.parse

/** One HTTP operation read from an OpenAPI document: method, path and line. */
data class OpenApiRoute(val method: String, val path: String, val line: Int)
