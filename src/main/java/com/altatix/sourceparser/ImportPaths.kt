package com.altatix.sourceparser

/** The import specifiers a source file writes, as written (relative and absolute ones included). */
object ImportPaths {

    /** Imports of [text] in [language]; throws when it can't be parsed. Languages with no dependency family give none. */
    fun of(language: Language, text: String): List<String> = when (language) {
        Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX -> script(SyntaxParser.parse(language.id, text))
        // The imports of a component are those of its <script> blocks.
        Language.VUE, Language.SVELTE -> SyntaxParser.parse(language.id, text).let { tree ->
            tree.root.walk().filter { it.kind == "raw_text" && it.parent?.kind == "script_element" }
                .flatMap { of(Language.TYPESCRIPT, tree.text(it)) }.toList()
        }
        Language.PYTHON -> python(SyntaxParser.parse(language.id, text))
        Language.JAVA, Language.KOTLIN, Language.SCALA, Language.GROOVY -> jvm(SyntaxParser.parse(language.id, text))
        Language.GO -> SyntaxParser.parse(language.id, text).let { tree ->
            tree.root.walk().filter { it.kind == "import_spec" }.mapNotNull { it.field("path") }.map { unquoted(tree, it) }.toList()
        }
        Language.RUST -> rust(SyntaxParser.parse(language.id, text))
        else -> emptyList()
    }

    /** `import … from "x"`, `export … from "x"`, `require("x")` and `import("x")`. */
    private fun script(tree: SyntaxTree): List<String> = tree.root.walk().mapNotNull { node ->
        when (node.kind) {
            "import_statement", "export_statement" -> node.field("source")
            "call_expression" -> node.field("function")
                ?.takeIf { it.kind == "import" || (it.kind == "identifier" && tree.text(it) == "require") }
                ?.let { node.field("arguments")?.children?.firstOrNull() }
                ?.takeIf { it.kind == "string" }
            else -> null
        }
    }.map { unquoted(tree, it) }.toList()

    /** `import a.b` gives `a.b`; `from a.b import c` gives `a.b`, and a relative one starts with `.`. */
    private fun python(tree: SyntaxTree): List<String> = tree.root.walk().flatMap { node ->
        when (node.kind) {
            "import_statement" -> node.fields("name").map { it.field("name") ?: it }
            "import_from_statement" -> listOfNotNull(node.field("module_name"))
            else -> emptyList()
        }
    }.map { tree.text(it) }.toList()

    /** The dotted name of each import, without `static`, a trailing `.*`/`._` or a `{…}` selector. */
    private fun jvm(tree: SyntaxTree): List<String> = tree.root.walk()
        .filter { it.kind in JVM_IMPORTS || (it.kind == "command" && tree.text(it).startsWith("import ")) }
        .mapNotNull { JVM_IMPORT.find(tree.text(it))?.groupValues?.get(1)?.removeSuffix("._")?.trimEnd('.') }
        .filter { it.isNotEmpty() }
        .toList()

    /** The crate a `use` or `extern crate` names: only its root segment. */
    private fun rust(tree: SyntaxTree): List<String> = tree.root.walk().mapNotNull { node ->
        when (node.kind) {
            "use_declaration" -> node.field("argument")
            "extern_crate_declaration" -> node.field("name")
            else -> null
        }
    }.map { tree.text(it).removePrefix("::").takeWhile { c -> c.isLetterOrDigit() || c == '_' } }
        .filter { it.isNotEmpty() }
        .toList()

    private fun unquoted(tree: SyntaxTree, string: SyntaxNode): String = tree.text(string).trim('"', '\'', '`')

    private val JVM_IMPORTS = setOf("import_declaration", "import_header")
    private val JVM_IMPORT = Regex("""^import\s+(?:static\s+)?([\w.]+)""")
}
