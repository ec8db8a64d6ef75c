package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/** Dockerfile facts read from the syntax tree: the files `COPY`/`ADD` pull in, plus the final image. */
object Dockerfiles {
    const val GRAMMAR = "dockerfile"

    /**
     * Source paths of every `COPY`/`ADD` in the file, with a leading `./` removed. The last path of
     * an instruction is its destination and is dropped. A cross-stage copy (`COPY --from=…`) takes
     * another stage's output rather than the checkout, and is skipped.
     */
    fun copied(text: String): List<String> {
        // Text that does not parse yields no paths rather than an error.
        val tree = runCatching { SyntaxParser.parse(GRAMMAR, text) }.getOrNull() ?: return emptyList()
        return tree.root.walk()
            .filter { it.kind == "copy_instruction" || it.kind == "add_instruction" }
            .flatMap { instruction ->
                val fromStage = instruction.children.any { it.kind == "param" && tree.text(it).startsWith("--from") }
                if (fromStage) {
                    emptySequence()
                } else {
                    val paths = instruction.children
                        .filter { it.kind == "path" }
                        .map { tree.text(it).trim() }
                    // An instruction with a single path has only its destination, so it yields
                    // nothing.
                    paths.dropLast(1).map { it.removePrefix("./") }.asSequence()
                }
            }
            .toList()
    }

    /**
     * The final stage's image: its base, the ports and start command declared after its `FROM`,
     * or `null` when the text does not parse or has no `FROM`.
     */
    fun image(text: String): DockerImage? {
        val tree = runCatching { SyntaxParser.parse(GRAMMAR, text) }.getOrNull() ?: return null
        val instructions = tree.root.children
        val stages = instructions.filter { it.kind == "from_instruction" }
        val last = stages.lastOrNull() ?: return null

        // A stage's name is the bit after `AS`: `FROM node:alpine AS base`
        //   → `image_spec` `node:alpine`, the alias `base`.
        val aliases = stages.mapNotNull { stage -> stage.field("as")?.let { tree.text(it).trim() to stage } }.toMap()

        // Follow aliases from the last stage back to earlier stages it builds on; the stage count
        // bounds the walk.
        var puller = last
        repeat(stages.size) {
            // Returning from repeat ends only this pass, but every later pass looks up the same
            // name, so the walk stays put.
            val base = aliases[imageName(tree, puller)] ?: return@repeat
            // Moving only to an earlier stage stops a self-alias or a forward reference from
            // looping. With `FROM node AS base` then `FROM base`, the base becomes `node` at the
            // first `FROM`'s line.
            if (base !== puller && base.startLine < puller.startLine) puller = base
        }

        // Only top-level instructions after the last `FROM` count, so ports and commands of
        // earlier stages are ignored.
        val afterRunner = instructions.filter { it.startLine > last.startLine }
        val ports = afterRunner
            .filter { it.kind == "expose_instruction" }
            .flatMap { expose -> expose.children.map { tree.text(it).trim() } }
            .distinct()

        // As in Docker, only the last `ENTRYPOINT` and the last `CMD` take effect, and `CMD`
        // follows `ENTRYPOINT` as its arguments.
        val entrypoint = afterRunner.lastOrNull { it.kind == "entrypoint_instruction" }
        val cmd = afterRunner.lastOrNull { it.kind == "cmd_instruction" }
        val startCommand = listOfNotNull(entrypoint, cmd)
            .joinToString(" ") { words(tree, it) }
            .trim()
            .ifEmpty { null }

        return DockerImage(
            base = imageName(tree, puller),
            baseLine = puller.startLine,
            ports = ports,
            start = startCommand,
            startLine = listOfNotNull(entrypoint, cmd).firstOrNull()?.startLine,
        )
    }

    /** The words an `ENTRYPOINT`/`CMD` carries — its exec-form string array, or its `shell_command`. */
    private fun words(tree: SyntaxTree, instruction: SyntaxNode): String {
        // `["node","server.js"]` becomes `node server.js`.
        instruction.child("json_string_array")?.let { array ->
            return array.children.joinToString(" ") { tree.text(it).trim().removeSurrounding("\"") }
        }
        val command = instruction.child("shell_command") ?: return ""
        return tree.text(command).trim()
    }

    private fun imageName(tree: SyntaxTree, stage: SyntaxNode): String? =
        stage.child("image_spec")?.let { tree.text(it).trim() }
}
