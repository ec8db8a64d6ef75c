package com.altatix.codemap.health

import com.altatix.codemap.overview.fact.OpenFolder

/** A file's text in the folder as read. */
internal class HealthServiceComputedAnswerBuiltRunsClosure1x2x1(private val folder: OpenFolder) : (String) -> String {
    override fun invoke(path: String): String = folder.text(path)
}
