package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Finds subprocess launches in ordinary program code - `subprocess.run(...)`
 * in Python, `child_process.exec(...)` and `execa(...)` in JavaScript or
 * TypeScript.
 *
 * A call counts only when the command is written out: a plain string, or a
 * list of words. A command built in code cannot be read from the source, so
 * it is skipped rather than guessed at. Only the call names in [PYTHON_RUNS]
 * and [SCRIPT_RUNS] are counted.
 */
internal object ProgramCommands {
  /** Python source. */
  private val PYTHON = setOf("py")

  /** Grammar each JavaScript and TypeScript extension parses with. */
  private val SCRIPT = mapOf(
      "js" to "javascript",
      "mjs" to "javascript",
      "cjs" to "javascript",
      "ts" to "typescript",
      "mts" to "typescript",
      "tsx" to "tsx",
  )

  /** Python call names that launch a subprocess. */
  private val PYTHON_RUNS = setOf(
      "run", "call", "check_call", "check_output", "Popen", "system", "popen",
  )

  /** Module names those Python calls have to be made on. */
  private val PYTHON_MODULES = setOf("subprocess", "os", "sp")

  /** JavaScript and TypeScript call names that launch a subprocess. */
  private val SCRIPT_RUNS = setOf(
      "exec", "execSync", "spawn", "spawnSync", "execFile", "execFileSync",
      "execa", "execaSync", "execaCommand", "execaCommandSync", "\$",
  )

  /** True for the sources [read] knows how to parse. */
  fun reads(path: String): Boolean {
    val extension = path.substringAfterLast('.', "")
    return extension in PYTHON || SCRIPT.containsKey(extension)
  }

  /** The subprocess launches written out in [text], each at its own line. */
  fun read(path: String, text: String): List<ShellCommand> {
    val extension = path.substringAfterLast('.', "")
    val grammar = when {
      extension in PYTHON -> "python"
      else -> SCRIPT[extension] ?: return emptyList()
    }
    val tree = runCatching { SyntaxParser.parse(grammar, text) }.getOrNull()
        ?: return emptyList()
    return tree.root.walk().flatMap { node ->
      if (grammar == "python") python(tree, node) else script(tree, node)
    }.toList()
  }

  /** `subprocess.run(...)`, `os.system(...)`, `sp.Popen(...)`. */
  private fun python(tree: SyntaxTree, node: SyntaxNode): List<ShellCommand> {
    if (node.kind != "call") return emptyList()
    val attribute = node.field("function")?.takeIf { it.kind == "attribute" }
        ?: return emptyList()
    val module = attribute.field("object")?.let(tree::text)
    if (module !in PYTHON_MODULES) return emptyList()
    val function = attribute.field("attribute")?.let(tree::text)
    if (function !in PYTHON_RUNS) return emptyList()
    val arguments = node.field("arguments")?.children ?: return emptyList()
    // The command is the first positional argument; comments and keyword
    // arguments are skipped.
    val first = arguments.firstOrNull { !it.isComment && it.kind != "keyword_argument" }
        ?: return emptyList()
    return written(tree, first, emptyList(), node.startLine)
  }

  /** `child_process.exec(...)`, `await execa(...)`, `execaCommand(...)`. */
  private fun script(tree: SyntaxTree, node: SyntaxNode): List<ShellCommand> {
    if (node.kind != "call_expression") return emptyList()
    val callee = node.field("function") ?: return emptyList()
    // Only the called name decides, whatever object it is called on.
    val name = tree.text(callee.field("property") ?: callee)
    if (name !in SCRIPT_RUNS) return emptyList()
    val arguments = node.field("arguments") ?: return emptyList()
    if (arguments.kind == "template_string") {
      val command = plain(tree, arguments) ?: return emptyList()
      return at(ShellCommands.parse(command), node.startLine)
    }
    val given = arguments.children.filter { !it.isComment }
    val first = given.firstOrNull() ?: return emptyList()
    // A second argument that is an array adds its words to the command, each one word.
    val more = given.getOrNull(1)?.takeIf { it.kind == "array" }?.let { words(tree, it) }
        ?: emptyList()
    return written(tree, first, more, node.startLine)
  }

  /** The command written as a string, or as a list of words. */
  private fun written(
    tree: SyntaxTree,
    first: SyntaxNode,
    more: List<String>,
    line: Int,
  ): List<ShellCommand> =
      if (first.kind == "list" || first.kind == "array") {
        words(tree, first).takeIf { it.isNotEmpty() }?.let { parsed ->
          listOf(
              ShellCommand(
                  name = parsed.first().substringAfterLast('/'),
                  arguments = parsed.drop(1),
                  line = line,
                  program = parsed.first(),
              ),
          )
        } ?: emptyList()
      } else {
        plain(tree, first)
            ?.let { ShellCommands.parse(if (more.isEmpty()) it else "$it ${more.joinToString(" ") { word -> "'$word'" }}") }
            ?.let { at(it, line) }
            ?: emptyList()
      }

  /** The literal words of a list, or an empty list when any of them is not a plain string. */
  private fun words(tree: SyntaxTree, list: SyntaxNode): List<String> {
    val values = list.children.filter { !it.isComment }.map { plain(tree, it) }
    if (values.any { it == null }) return emptyList()
    return values.filterNotNull()
  }

  /**
   * The string a node stands for. A template string with nothing interpolated
   * in it is as good as a plain one; anything else is built at runtime, and a
   * command built at runtime is left alone.
   */
  private fun plain(tree: SyntaxTree, node: SyntaxNode): String? {
    if (node.kind != "string" && node.kind != "template_string") return null
    val parts = node.children.filter { it.kind != "string_start" && it.kind != "string_end" }
    if (parts.any { it.kind != "string_content" && it.kind != "string_fragment" }) return null
    // Interpolations sit one level down, inside the parts.
    if (parts.any { part -> part.children.any { it.kind == "interpolation" } }) return null
    return parts.joinToString("") { tree.text(it) }.takeIf { it.isNotBlank() }
  }

  private fun at(list: List<ShellCommand>, line: Int): List<ShellCommand> =
      list.map { it.copy(line = line) }
}
