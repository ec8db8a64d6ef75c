package com.altatix.codemap.overview.parse

/**
 * A shell command as it is written.
 *
 * A launcher such as `npx`, `sudo` or `env` is taken off the front before the command is named:
 * `npx eas build --platform android` is `eas`. How the command is reached stays in [program].
 */
data class ShellCommand(
    val name: String,
    val arguments: List<String>,
    val line: Int,
    /** How the command is reached: the first word left after the runners, path included. */
    val program: String = name,
) {
    /** True when the given arguments appear next to one another, in order. */
    fun has(vararg words: String): Boolean = arguments.windowed(words.size).any { it == words.toList() }

    /** The first argument that is not a flag: `eas build --platform android` has the `build` verb. */
    val verb: String? get() = arguments.firstOrNull { !it.startsWith("-") }

    /** The name and arguments joined by spaces, for showing. */
    val written: String get() = (listOf(name) + arguments).joinToString(" ")
}
