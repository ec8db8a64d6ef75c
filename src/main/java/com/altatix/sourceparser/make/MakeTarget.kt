package com.altatix.sourceparser.make

/** One named target of a Makefile: its rule's first [line], its [recipe] lines and the comment that describes it. */
data class MakeTarget(
    val name: String,
    val line: Int,
    val recipe: List<String>,
    val note: String?,
)
