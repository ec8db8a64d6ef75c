/*
 * Walks a step's shell script and records every command into a JobSteps, tagging the ones
 * WorkflowSteps recognises and noting the Dockerfiles, images, Helm charts and folders the
 * commands touch. Commands that call other code (make targets, package.json scripts, nested shell
 * or program files) are followed into their own commands, down to DEPTH levels. The `known` set of
 * repository paths is checked before any file is read through `text`. The `seen` set makes each
 * file, make target or package script be entered only once along a path, which stops cycles.
 */
package com.altatix.codemap.overview.pipeline

import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.ProgramCommands
import com.altatix.codemap.overview.parse.ShellCommand
import com.altatix.codemap.overview.parse.ShellCommands
import com.altatix.codemap.overview.parse.WorkflowSteps
import com.altatix.codemap.overview.parse.YamlTree
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.make.MakeTargets

/**
 * The values given to any of [options] among the command's arguments, either as
 * the argument after the option or after `=` in the same argument.
 */
fun ShellCommand.after(vararg options: String): List<String> =
    arguments.flatMapIndexed { index, argument ->
        when {
            // The next argument is the value. When the option is the last argument, `getOrNull`
            // yields nothing; for example `-f Dockerfile.prod` gives "Dockerfile.prod".
            argument in options -> listOfNotNull(arguments.getOrNull(index + 1))
            // Splits only at the first `=`, so `--tag=app:1` gives "app:1" and `--tag=a=b` gives
            // "a=b".
            options.any { argument.startsWith("$it=") } -> listOf(argument.substringAfter('='))
            else -> emptyList()
        }
    }

internal class StepScripts(
    private val known: Set<String>,
    private val text: (String) -> String,
) {

    /**
     * Each script starts at the full DEPTH with an empty `seen` set.
     */
    fun run(script: String, directory: String?, into: JobSteps) {
        commands(ShellCommands.parse(script), directory, into, DEPTH, HashSet())
    }

    /**
     * Returns true if any command was recognised, either directly or through code it leads into.
     */
    private fun commands(
        commands: List<ShellCommand>,
        directory: String?,
        into: JobSteps,
        depth: Int,
        seen: MutableSet<String>,
    ): Boolean {
        var any = false
        for (command in commands) {
            // Each command is recorded at its own level, whether or not it is recognised.
            into.commands += command
            note(command, into)

            val tag = WorkflowSteps.ofCommand(command)
            val recognised = when {
                tag != null -> {
                    into.add(tag)
                    // A tagged command's inner commands go into a throwaway JobSteps, and only
                    // those commands are kept. Copies of `seen` are passed, so files followed here
                    // do not block later sibling commands.
                    if (depth > 0) followed(command, directory, HashSet(seen))?.let { inside ->
                        val steps = JobSteps()
                        commands(inside.commands, inside.directory, steps, depth - 1, HashSet(seen))
                        into.commands.addAll(steps.commands)
                    }
                    true
                }

                // An untagged command counts as recognised only if something it leads into is
                // recognised. Its inner steps merge straight into `into` and share `seen`.
                depth > 0 -> followed(command, directory, seen)?.let { inside ->
                    commands(inside.commands, inside.directory, into, depth - 1, seen)
                } ?: false

                else -> false
            }
            // Unknown commands are reported only at the top level, as name plus verb, such as
            // "terraform apply". Unrecognised nested commands are never listed.
            if (recognised) any = true else if (depth == DEPTH && !WorkflowSteps.trivial(command)) {
                into.unknown += listOfNotNull(command.name, command.verb).joinToString(" ")
            }
        }
        return any
    }

    private fun note(command: ShellCommand, into: JobSteps) {
        // When several commands start something, the last one wins.
        WorkflowSteps.started(command)?.let { into.starts = it }
        when (command.name) {
            "docker" -> if (command.verb in DOCKER_BUILDS) {
                // For `docker build -f ci/Dockerfile -t app .`, this records "ci/Dockerfile" as a
                // path and "app" as an image. The trailing "." is skipped.
                into.paths += command.after("-f", "--file")
                into.images += command.after("-t", "--tag")
                command.arguments.lastOrNull()
                    ?.takeUnless { it.startsWith("-") || it == "." || it == command.verb }
                    ?.let(into.paths::add)
            } else if (command.verb == "push") {
                // In `docker push registry/app:1`, the last positional argument is the image.
                command.arguments.lastOrNull { !it.startsWith("-") && it != "push" }?.let(into.images::add)
            }

            "cd" -> command.arguments
                .firstOrNull { !it.startsWith("-") && !it.startsWith("$") && !it.startsWith("/") && it != ".." }
                ?.let(into.paths::add)

            "helm" -> if (command.verb in HELM_INSTALLS) {
                // Takes the first positional argument that is a folder holding a chart file in
                // `known`. In `helm upgrade app ./charts/app`, "app" is skipped and "charts/app"
                // is taken.
                val dir = command.arguments.filterNot { it.startsWith("-") }
                    .map { it.removePrefix("./").trimEnd('/') }
                    .firstOrNull { directory -> CHART_FILES.any { "$directory/$it" in known } }
                if (dir != null) {
                    into.charts += dir
                    into.paths += dir
                }
            }
        }
    }

    private fun followed(command: ShellCommand, directory: String?, seen: MutableSet<String>): Inside? {
        // The step's own folder is tried first, then the repository root. `distinct` merges them
        // when the folder is empty.
        val places = listOfNotNull(directory?.trim('/')?.removePrefix("./"), "").distinct()
        fun file(written: String): String? {
            val path = written.removePrefix("./")
            return places.map { if (it.isEmpty()) path else "$it/$path" }
                .firstOrNull { it in known }
        }

        return when {
            // `bun` is both a package manager and an interpreter. It is first looked up as a
            // package script, and only then as a file to run.
            command.name == "make" -> made(command, places, seen)

            command.name in PACKAGE_MANAGERS ->
                packaged(command, places, seen) ?: if (command.name in INTERPRETERS)
                    interpreted(command, ::file, directory, seen) else null

            // With `-c`, the inline string is parsed and no `seen` check is made. Otherwise the
            // first positional argument is treated as a script file.
            command.name in SHELLS -> command.after("-c").firstOrNull()?.let {
                Inside(ShellCommands.parse(it), directory)
            } ?: command.arguments.firstOrNull { !it.startsWith("-") }
                ?.let { file(it)?.takeIf(seen::add)?.let { found -> Inside(ShellCommands.parse(text(found)), directory) } }

            command.name in INTERPRETERS -> interpreted(command, ::file, directory, seen)

            // A program written as a path or ending in `.sh` is read as a program when
            // ProgramCommands can read it, and parsed as shell otherwise.
            command.program.endsWith(".sh") || command.program.contains('/') ->
                file(command.program)?.takeIf(seen::add)?.let { found ->
                    Inside(
                        if (ProgramCommands.reads(found)) ProgramCommands.read(found, text(found))
                        else ShellCommands.parse(text(found)),
                        directory,
                    )
                }

            else -> null
        }
    }

    /**
     * Skips runner words, so `uv run python tools/ship.py` resolves "tools/ship.py". Only files
     * ProgramCommands can read are followed.
     */
    private fun interpreted(
        command: ShellCommand,
        file: (String) -> String?,
        directory: String?,
        seen: MutableSet<String>,
    ): Inside? = command.arguments.firstOrNull { !it.startsWith("-") && it !in INTERPRETER_VERBS }
        ?.let(file)
        ?.takeIf { ProgramCommands.reads(it) && seen.add(it) }
        ?.let { Inside(ProgramCommands.read(it, text(it)), directory) }

    private fun made(command: ShellCommand, places: List<String>, seen: MutableSet<String>): Inside? {
        // A `-C` folder is searched before the step's places.
        val directory = command.after("-C", "--directory").firstOrNull()?.trim('/')?.removePrefix("./")
        val makefile = (listOfNotNull(directory) + places)
            .flatMap { directory -> MAKEFILES.map { name -> if (directory.isEmpty()) name else "$directory/$name" } }
            .firstOrNull { it in known }
            ?: return null
        // Drops options, variable assignments and the `-C` value. A plain `make` names no target,
        // so it returns null and the default target is not followed.
        val wanted = command.arguments
            .filterNot { it.startsWith("-") || it.contains('=') || it == directory }
            .filter { seen.add("$makefile:$it") }
            .toSet()
        if (wanted.isEmpty()) return null
        // A makefile that fails to parse gives an empty recipe.
        val targets = runCatching { MakeTargets.read(SyntaxParser.parse("make", text(makefile))) }.getOrDefault(emptyList())
        val recipe = targets.filter { it.name in wanted }
            .flatMap { it.recipe.flatMap { line -> ShellCommands.parse(line.trimStart('@', '-', ' ')) } }
        // The makefile's folder becomes the working folder for nested lookups; a makefile at the
        // root gives null.
        return Inside(recipe, makefile.substringBeforeLast('/', "").ifEmpty { null })
    }

    private fun packaged(command: ShellCommand, places: List<String>, seen: MutableSet<String>): Inside? {
        val named = command.after("--prefix", "-C", "--cwd", "--dir").map { it.trim('/').removePrefix("./") } +
            command.after("--filter", "-F", "-w", "--workspace").mapNotNull(::packageDir)
        // For `pnpm --filter web build`, "web" is skipped because it follows `--filter`, so the
        // script is "build". A package verb such as `install` stops here.
        val script = command.arguments.filterIndexed { index, value ->
            !value.startsWith("-") && command.arguments.getOrNull(index - 1) !in VALUE_OPTIONS
        }.firstOrNull { it != "run" && it != "run-script" }?.takeUnless(PACKAGE_VERBS::contains) ?: return null
        for (directory in named + places) {
            val file = if (directory.isEmpty()) PACKAGE else "$directory/$PACKAGE"
            if (file !in known) continue
            // package.json is read with the YAML reader, since JSON is valid YAML. Folders lacking
            // the script are skipped.
            val line: String = YamlTree.read(text(file))?.at("scripts", script)?.text ?: continue
            // The first package.json with the script decides the result. If that one was already
            // seen, null is returned without trying the others.
            return if (seen.add("$file:$script")) Inside(ShellCommands.parse(line), directory.ifEmpty { null })
            else null
        }
        return null
    }

    /**
     * A filter is first tried as a folder, then as a package name with trailing dots removed, so
     * "web..." looks up "web".
     */
    private fun packageDir(filter: String): String? {
        val written = filter.removePrefix("./").trimEnd('/')
        if ("$written/$PACKAGE" in known) return written
        return packages[filter.trimEnd('.')]
    }

    // Package name to its folder, for every package.json outside node_modules.
    private val packages: Map<String, String> by lazy {
        // Built lazily, on the first filter that is not a folder. When two packages share a name,
        // `toMap` keeps the later one.
        known.filter { FileNames.name(it) == PACKAGE && !it.contains("node_modules/") }
            .mapNotNull { file ->
                YamlTree.read(text(file))?.get("name")?.text?.let { name -> name to file.substringBeforeLast('/', "") }
            }.toMap()
    }

    /**
     * The commands to follow and the folder they run in.
     */
    private class Inside(val commands: List<ShellCommand>, val directory: String?)

    private companion object {
        /**
         * Levels of nested files followed beneath the step's own script.
         */
        const val DEPTH = 3

        const val PACKAGE = "package.json"
        val DOCKER_BUILDS = setOf("build", "buildx")
        val HELM_INSTALLS = setOf("upgrade", "install", "template")
        val CHART_FILES = listOf("Chart.yaml", "Chart.yml")
        val SHELLS = setOf("bash", "sh", "zsh")
        val MAKEFILES = listOf("Makefile", "makefile", "GNUmakefile")
        val PACKAGE_MANAGERS = setOf("npm", "pnpm", "yarn", "bun")
        val PACKAGE_VERBS = setOf(
            "install", "i", "ci", "add", "remove", "exec", "dlx", "x", "publish", "pack", "link",
            "update", "upgrade", "init", "create", "audit", "cache", "config", "login", "version",
            "why", "outdated", "prune", "rebuild", "store", "import", "dedupe", "workspaces",
            "workspace", "set", "info", "list", "ls",
        )
        val VALUE_OPTIONS = setOf("--prefix", "-C", "--cwd", "--dir", "--filter", "-F", "-w", "--workspace")
        val INTERPRETERS = setOf("python", "python3", "node", "tsx", "ts-node", "bun", "deno", "uv", "poetry", "pipenv")
        val INTERPRETER_VERBS = setOf("run", "python", "python3")
    }
}
