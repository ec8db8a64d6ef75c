package com.altatix.codemap.health.catalog

import com.altatix.codemap.overview.parse.ShellCommand
import com.altatix.codemap.overview.pipeline.CiRun

/**
 * Decides whether a CI run counts as running a tool. A run matches when it
 * happens before merge and either uses one of [actions], or starts one of
 * [programs] (directly or through a runner such as `npx`/`pnpm`/`uv`/`poetry`,
 * peeled to reach the tool), optionally only with one of the [with]
 * arguments. Gradle runs match on their [tasks] instead. Alternatives are
 * listed under [or]; any of them matching is enough.
 */
data class CiMatch(
    val programs: Set<String> = emptySet(),
    val with: Set<String> = emptySet(),
    val tasks: Set<String> = emptySet(),
    val actions: Set<String> = emptySet(),
    val or: List<CiMatch> = emptyList(),
) {

    /**
     * Each alternative applies its own before-merge check.
     */
    fun matches(run: CiRun): Boolean = own(run) || or.any { it.matches(run) }

    private fun own(run: CiRun): Boolean {
        if (!run.beforeMerge) return false
        // A run with an action is decided by [actions] alone; its command is never consulted.
        run.action?.let { return it in actions }
        val command = run.command?.let(::started) ?: return false
        if (command.name in GRADLE) {
            // Gradle tasks are arguments; the command name is just the
            // wrapper. Options are skipped and project paths (`:app:lint`)
            // reduce to the task name.
            return tasks.isNotEmpty() &&
                command.arguments.any { argument ->
                    !argument.startsWith("-") && argument.substringAfterLast(':') in tasks
                }
        }
        if (command.name !in programs) return false
        // With no pins, any arguments match.
        if (with.isEmpty()) return true
        // A pin matches the exact word or its `pin=value` form, so `--fix` matches `--fix=true`.
        return command.arguments.any { argument ->
            with.any { pin -> argument == pin || argument.startsWith("$pin=") }
        }
    }

    companion object {
        private val GRADLE = setOf("gradlew", "gradle")

        // Runners whose first argument is not the tool itself: [started]
        // peels them to reach the program that actually runs
        // (`npx --yes eslint` ran eslint).
        private val RUNNERS =
            setOf(
                "npx", "pnpx", "bunx",
                "pnpm", "yarn", "npm", "bun",
                "uv", "uvx", "poetry", "pipenv", "pdm", "hatch",
                "python", "python3", "pipx",
            )

        // Runner options that take the next argument as their value.
        private val VALUE_OPTIONS =
            setOf(
                "--dir", "-C", "--prefix", "--cwd",
                "--filter", "-F", "-w", "--workspace", "--project", "--directory",
                "--with", "--from", "-p", "--package",
            )

        // pnpm/npm script-first: `pnpm eslint` runs the local *script*
        // `eslint`, so a bare first word is not peeled for them.
        private val SCRIPTS_FIRST = setOf("pnpm", "npm")

        // `… run ruff` / `npx --yes eslint` / `python -m pytest`: argument
        // words that say *run something* rather than name the tool.
        private val RUNNER_VERBS = setOf("run", "exec", "dlx", "x", "-m", "tool", "--")

        /**
         * The program CI *started*, peeled through a runner: `npx --yes
         * eslint` is `eslint`, `uv run -- pytest` is `pytest`, `python -m
         * pytest` is `pytest`. Runner verbs and options (with their values)
         * are skipped up to the first other word, which becomes the program
         * with the remaining arguments. The command is returned unchanged
         * when it is not a runner, when no program follows, or when pnpm/npm
         * are given a bare script name.
         */
        fun started(command: ShellCommand): ShellCommand {
            if (command.name !in RUNNERS) return command
            var index = 0
            while (index < command.arguments.size &&
                (command.arguments[index] in RUNNER_VERBS || command.arguments[index].startsWith("-"))
            ) {
                // A value option skips its value too, so `npx -p typescript tsc` reaches `tsc`. A
                // value option given last pushes index past the end, and getOrNull then returns
                // the command unchanged.
                index += if (command.arguments[index] in VALUE_OPTIONS) 2 else 1
            }
            val program = command.arguments.getOrNull(index) ?: return command
            // Only a bare first word is refused here: `pnpm eslint` stays `pnpm`, while `pnpm exec
            // eslint` has index 1 and peels to `eslint`.
            if (command.name in SCRIPTS_FIRST && index == 0) return command
            // The name keeps only the last path segment (`./node_modules/.bin/eslint` becomes
            // `eslint`), while the word as written is passed along.
            return ShellCommand(
                program.substringAfterLast('/'),
                command.arguments.drop(index + 1),
                command.line,
                program,
            )
        }
    }
}
