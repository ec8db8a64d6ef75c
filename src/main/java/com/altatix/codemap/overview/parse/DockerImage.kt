package com.altatix.codemap.overview.parse

/**
 * Facts read from one Dockerfile: the base image and its line, the exposed ports,
 * and the start command and its line.
 */
data class DockerImage(
    val base: String?,
    val baseLine: Int,
    val ports: List<String>,
    val start: String?,
    val startLine: Int?,
)
