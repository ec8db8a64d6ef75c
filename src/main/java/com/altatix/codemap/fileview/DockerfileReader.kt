/*
 * Turns Dockerfile text into a list of build stages plus findings for COPY or ADD sources that
 * cannot be found in the repository. One pass over the parsed instructions keeps a current stage
 * and its pending instructions. FROM closes the previous stage and opens the next one.
 * Instructions inside a stage add exposed ports, the command, and earlier stages it copies from.
 * Local sources go to missing() for an existence check.
 */
package com.altatix.codemap.fileview

import com.altatix.client.fileview.DockerInstruction
import com.altatix.client.fileview.DockerStage
import com.altatix.client.fileview.DockerfilePicture
import com.altatix.client.fileview.FileFinding
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/** Reads a Dockerfile into its stages and findings without running it. */
class DockerfileReader(private val repo: RepoPaths) : FileView<DockerfilePicture> {
    override fun read(path: String, text: String): DockerfilePicture {
        // A file the grammar can't read yields an empty picture.
        val tree = runCatching { SyntaxParser.parse("dockerfile", text) }.getOrNull() ?: return DockerfilePicture(emptyList(), emptyList(), false)

        val stages = mutableListOf<DockerStage>()
        val findings = mutableListOf<FileFinding>()
        val dir = RepoPaths.dirOf(path)

        // Instructions before the first FROM have no stage, so the check at 44 skips them.
        var current: DockerStage? = null
        var insts = mutableListOf<DockerInstruction>()

        // Stores the open stage with its collected instructions; it must run before each new FROM
        // and once after the loop, or the last stage is lost.
        fun close() {
            current?.let { stages += it.copy(instructions = insts.toList()) }
            insts = mutableListOf()
        }

        val nodes = tree.root.children.filter { it.kind.endsWith("_instruction") }
        for (node in nodes) {
            val kind = node.kind.removeSuffix("_instruction").uppercase()
            val written = tree.text(node).trim()

            if (node.kind == "from_instruction") {
                close()
                val base = node.child("image_spec")?.let { tree.text(it).trim() }.orEmpty()
                val name = node.field("as")?.let { tree.text(it).trim() }
                // Only closed stages are searched, case-insensitively by name. For example, FROM
                // builder after a stage 0 named builder gives 0.
                val over = stages.indexOfFirst { it.name.equals(base, true) }.takeIf { it >= 0 }
                current = DockerStage(stages.size, node.startLine, base, name, over)
                continue
            }

            val stage = current ?: continue

            // Only the first line of a multi-line instruction is kept as its text.
            insts += DockerInstruction(kind, node.startLine, written.lineSequence().first().trim())

            when (node.kind) {
                "expose_instruction" -> {
                    val ports = node.children.map { tree.text(it).trim() }.filter { it.isNotEmpty() }
                    current = stage.copy(exposes = stage.exposes + ports)
                }
                "entrypoint_instruction", "cmd_instruction" -> {
                    // Drops the keyword, so CMD ["run"] stores ["run"]; a later ENTRYPOINT or CMD
                    // replaces an earlier one.
                    current = stage.copy(command = written.substringAfter(' ').trim())
                }
                "copy_instruction", "add_instruction" -> {
                    val imageFrom = node.children
                        .firstOrNull { it.kind == "param" && tree.text(it).startsWith("--from") }
                        ?.let { tree.text(it).substringAfter('=').trim() }
                    if (imageFrom != null) {
                        // A stage name is tried first, then a number below the count of closed
                        // stages. With two closed stages, --from=1 gives 1 and --from=5 adds
                        // nothing.
                        val over = stages.indexOfFirst { it.name.equals(imageFrom, true) }.takeIf { it >= 0 }
                            ?: imageFrom.toIntOrNull()?.takeIf { it < stages.size }
                        if (over != null) current = stage.copy(copiesFrom = (stage.copiesFrom + over).distinct())
                    } else {
                        // Sources are only checked against the repository when there is no --from.
                        for (source in sources(tree, node)) {
                            missing(dir, source, node.startLine)?.let { findings += it }
                        }
                    }
                }
            }
        }
        close()
        return DockerfilePicture(stages, findings)
    }

    /** COPY and ADD both end with the destination, which is not something we can resolve. */
    private fun sources(
        tree: SyntaxTree,
        node: SyntaxNode,
    ): List<String> = node.children.filter { it.kind == "path" }.map { tree.text(it).trim() }.dropLast(1)

    private fun missing(dir: String, source: String, line: Int): FileFinding? {
        // Returns null, meaning no finding, for variables, URLs, globs and the build context
        // itself.
        if (RepoPaths.variable(source) || source.contains("://")) return null
        if (source.any { it in "*?[" }) return null // globs are not checked
        // For example, ./app/ becomes app.
        val probe = source.removePrefix("./").trimEnd('/')
        if (probe.isEmpty() || probe == ".") return null
        // A path the build creates cannot be expected to exist in the repository.
        if (probe.split('/').any { it in MADE }) return null
        // Look for the source beside the Dockerfile and at the repository's root.
        val resolved = repo.resolve(dir, probe)
        val root = repo.resolve("", probe)
        // A finding is made only when neither resolved path exists.
        if (listOfNotNull(resolved, root).any { repo.exists(it) }) return null
        return FileFinding(
            line,
            "copy",
            source,
            "There is no $source in ${if (dir.isEmpty()) "the repository" else "$dir or the repository's root"}.",
        )
    }

    private companion object {
        /**
         * A source is skipped if any of its path segments is one of these names; for example,
         * dist/app.js.
         */
        val MADE = setOf("build", "dist", "target", "out", "bin", "node_modules", ".next")
    }
}
