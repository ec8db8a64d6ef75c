package com.altatix.codemap.overview.pipeline

import com.altatix.codemap.overview.parse.ShellCommand

/**
 * The values given to any of [options] among the command's arguments, either as
 * the argument after the option or after `=` in the same argument.
 */
fun ShellCommand.after(vararg options: String): List<String> =
    arguments.flatMapIndexed { index, argument ->
        when {
            argument in options -> listOfNotNull(arguments.getOrNull(index + 1))
            options.any { argument.startsWith("$it=") } -> listOf(argument.substringAfter('='))
            else -> emptyList()
        }
    }
