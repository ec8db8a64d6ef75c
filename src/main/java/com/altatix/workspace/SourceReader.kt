/*
 * Turns a source file's text into what it declares, calls and names, for FolderIndex. language()
 * maps an extension to a parser language id. read() parses the text, then Reading walks the tree
 * once, depth first, carrying the enclosing type name and the index of the enclosing function.
 * Each node is classified by its kind against the sets below, so adding a grammar's node kinds
 * there extends every language at once. Call.caller is an index into the declared list, which
 * FolderIndex uses to find a call's caller.
 */
package com.altatix.workspace

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/** A type or function declared in a source file. [owner] is the enclosing type ("" at top level). */
internal class Declared(
    val name: String,
    val owner: String,
    val callable: Boolean,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val parameters: Int,
    val annotations: List<String>,
) {
    /**
     * Any type counts as "class", interfaces and structs included. A function with an owner is a
     * "method".
     */
    val kind: String get() = if (!callable) "class" else if (owner.isEmpty()) "function" else "method"
    val qualified: String get() = if (owner.isEmpty()) name else "$owner.$name"
}

/**
 * A call written in a function ([caller] indexes the file's declarations). [receiver] is the
 * name it is called on ("this", "Foo", "x"), "?" for any other expression, null for none.
 */
internal class Call(val caller: Int, val name: String, val receiver: String?, val constructs: Boolean, val arguments: Int, val line: Int)

/** A name written in the file that may name a type: in a supertype list, an import, a type or plain code. */
internal class NameUse(val name: String, val line: Int, val kind: String)

/** What one source file declares, calls and names. */
internal class SourceRead(
    val declared: List<Declared>,
    val calls: List<Call>,
    val names: List<NameUse>,
    /** Every name written inside the file's imports. */
    val imported: Set<String>,
)

/**
 * Reads declarations, calls and type names out of the tree-sitter tree of a source file,
 * by node kind, for every language that has a grammar.
 */
internal object SourceReader {

    /** The language id of a file, by its extension; null for files that are not source code. */
    fun language(path: String): String? {
        // The extension follows the last dot of the file name, in lowercase, so "Main.KT" gives
        // "kotlin". A name with no dot gives null.
        val alias = EXTENSIONS[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()] ?: return null
        return Language.forId(alias)?.id
    }

    /** The declarations, calls and names of [text]; null when the language has no grammar that parses. */
    fun read(language: String, text: String): SourceRead? {
        // Any exception from the parser counts as no grammar, and the file is kept without a read.
        val tree = runCatching { SyntaxParser.parse(language, text) }.getOrNull() ?: return null
        // The walk starts with no owner and caller -1, so calls outside every function are not
        // recorded.
        return Reading(tree).also { it.visit(tree.root, "", -1) }.result()
    }

    private class Reading(val tree: SyntaxTree) {
        val declared = mutableListOf<Declared>()
        val calls = mutableListOf<Call>()
        val names = mutableListOf<NameUse>()
        val imported = HashSet<String>()
        /**
         * Name nodes of declarations, so they are not also recorded as name uses.
         */
        val own = HashSet<SyntaxNode>()

        fun result() = SourceRead(declared, calls, names, imported)

        /**
         * A node takes only the first matching branch. inner and within change only what its
         * children see.
         */
        fun visit(node: SyntaxNode, owner: String, caller: Int) {
            var inner = owner
            var within = caller
            when {
                // Each leaf name under an import is added after its last dot. Imported leaves that
                // are capitalised are also recorded by use, with the kind "import".
                node.kind in IMPORTS -> node.walk().filter { isName(it) && it.children.isEmpty() }.forEach { imported += tree.text(it).substringAfterLast('.') }
                // A scope node, such as a Rust impl block, gives its children its type as owner
                // without declaring anything.
                node.kind in SCOPES -> inner = node.field("type")?.let { clean(tree.text(it)) } ?: owner
                // A kind in BODY_ONLY counts only when it has a body. Members of a nested type get
                // only the inner name as owner.
                node.kind in TYPES && (node.kind !in BODY_ONLY || node.field("body") != null) -> nameOf(node)?.let { name ->
                    declared += declaration(node, name, owner, callable = false)
                    inner = tree.text(name)
                }
                // A variable given an arrow function or function expression counts as a function.
                node.kind in FUNCTIONS || (node.kind == "variable_declarator" && node.field("value")?.kind in LAMBDAS) -> nameOf(node)?.let { name ->
                    val receiver = node.field("receiver")?.walk()?.firstOrNull { it.kind == "type_identifier" }?.let { tree.text(it) }
                    declared += declaration(node, name, receiver ?: owner, callable = true)
                    // Calls in the body are attributed to this declaration until a nested function
                    // takes over.
                    within = declared.lastIndex
                }
                // Nested calls are still visited below, so f(g(x)) records both f and g.
                node.kind in CALLS && caller >= 0 -> call(node, caller)?.let { calls += it }
            }
            // Every other leaf name is a possible use of a type.
            if (isName(node) && node.children.isEmpty() && node !in own) use(node)
            for (child in node.children) visit(child, inner, within)
        }

        fun declaration(node: SyntaxNode, name: SyntaxNode, owner: String, callable: Boolean): Declared {
            own += name
            val text = tree.text(node)
            // Annotations come from the node's children, from a modifiers child, or from a Python
            // decorated_definition around the node. Each is cut to 80 characters.
            val marks = (node.children + (node.parent?.takeIf { it.kind == "decorated_definition" }?.children ?: emptyList()))
                .flatMap { if (it.kind == "modifiers") it.children else listOf(it) }
                .filter { it.kind in ANNOTATIONS }
                .map { tree.text(it).take(80) }
            // Parameters written as this, self or cls are not counted, so def f(self, x) has 1
            // parameter.
            val parameters = (node.field("parameters") ?: node.child(*PARAMETERS))?.children.orEmpty()
            // The signature is the first line not starting with "@", cut before "{", with any
            // trailing ":" removed. "fun load(id: Int): User {" gives "fun load(id: Int): User".
            return Declared(
                name = clean(tree.text(name)),
                owner = owner,
                callable = callable,
                startLine = node.startLine,
                endLine = node.endLine,
                signature = text.lineSequence().dropWhile { it.trim().startsWith("@") }.firstOrNull().orEmpty()
                    .substringBefore('{').trim().removeSuffix(":").take(200),
                parameters = parameters.count { tree.text(it) !in SELF },
                annotations = marks,
            )
        }

        fun call(node: SyntaxNode, caller: Int): Call? {
            // The callee is a named field of the call, or else its first child.
            val callee = CALLEE_FIELDS.firstNotNullOfOrNull { node.field(it) } ?: node.children.firstOrNull() ?: return null
            // In f()(), the callee is itself a call; it is skipped here, and the inner call is
            // recorded when visited.
            if (callee.kind in CALLS) return null
            // The called name is the last name of the chain: a.b.c() gives "c".
            val name = lastName(callee)?.let(::clean)?.takeIf { it.isNotEmpty() } ?: return null
            // When the callee is a plain name, the receiver sits on the call node itself;
            // otherwise it is read from the callee's object-like fields or its first child.
            val receiver = when {
                isName(callee) -> node.field("object") ?: node.field("receiver") ?: node.field("scope")
                else -> RECEIVER_FIELDS.firstNotNullOfOrNull { callee.field(it) } ?: callee.children.firstOrNull()
            }
            // Kotlin puts its arguments inside a call_suffix, so that node is searched for
            // value_arguments.
            val arguments = (node.field("arguments") ?: node.child("call_suffix")?.let { it.child("value_arguments") ?: it })
                ?.children?.size ?: 0
            return Call(
                caller = caller,
                name = name,
                receiver = receiver?.let { if (isName(it) || it.kind in SELF) clean(tree.text(it)) else "?" },
                constructs = node.kind in CONSTRUCTS,
                arguments = arguments,
                line = node.startLine,
            )
        }

        fun use(node: SyntaxNode) {
            val text = tree.text(node)
            // Only type identifiers and capitalised names are kept, which leaves out most
            // variables and functions.
            if (node.kind != "type_identifier" && text.firstOrNull()?.isUpperCase() != true) return
            // Only the four nearest ancestors decide "inherits", so a name deep inside a
            // supertype's type arguments reads as "type".
            val above = generateSequence(node.parent) { it.parent }.take(4).toList()
            val kind = when {
                // A Python base class appears in the argument_list of a class_definition.
                above.any { it.kind in HERITAGE || (it.kind == "argument_list" && it.parent?.kind == "class_definition") } -> "inherits"
                // A name anywhere under an import counts as imported.
                generateSequence(node.parent) { it.parent }.any { it.kind in IMPORTS } -> "import"
                node.kind.contains("type") || node.parent?.kind?.contains("type") == true -> "type"
                else -> "name"
            }
            names += NameUse(text, node.startLine, kind)
        }

        // The name of a declaration: its name field, its declarator's name (C), or its first name child.
        fun nameOf(node: SyntaxNode): SyntaxNode? =
            node.field("name")
                ?: node.field("declarator")?.let { if (isName(it)) it else nameOf(it) }
                ?: node.children.firstOrNull(::isName)

        // The called name: the last name of a member access chain.
        fun lastName(node: SyntaxNode): String? =
            if (isName(node)) tree.text(node)
            else (NAME_FIELDS.firstNotNullOfOrNull { node.field(it) }
                ?: node.children.lastOrNull { it.kind !in ARGUMENTS })?.let(::lastName)
    }

    /**
     * Any kind containing "identifier" counts, as do the node kinds "name" and "constant".
     */
    private fun isName(node: SyntaxNode) =
        node.kind.contains("identifier") || node.kind == "name" || node.kind == "constant"

    // Drops qualifiers and type arguments: `a.b.Foo<T>` and `A::f` become `Foo` and `f`.
    private fun clean(name: String) = name.substringBefore('<').substringAfterLast('.').substringAfterLast("::").trim()

    private val EXTENSIONS = mapOf(
        "kt" to "kotlin", "kts" to "kotlin", "java" to "java", "scala" to "scala", "py" to "python",
        "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript", "jsx" to "javascript",
        "ts" to "typescript", "mts" to "typescript", "cts" to "typescript", "tsx" to "tsx",
        "go" to "go", "rs" to "rust", "swift" to "swift", "dart" to "dart", "c" to "c", "h" to "c",
        "cc" to "cpp", "cpp" to "cpp", "cxx" to "cpp", "hpp" to "cpp", "hh" to "cpp", "cs" to "csharp",
        "rb" to "ruby", "php" to "php", "lua" to "lua",
    )

    private val TYPES = setOf(
        "class_declaration", "object_declaration", "interface_declaration", "enum_declaration", "record_declaration",
        "struct_declaration", "protocol_declaration", "trait_declaration", "class_definition", "object_definition",
        "trait_definition", "abstract_class_declaration", "type_spec", "struct_item", "enum_item", "trait_item",
        "class", "module", "class_specifier", "struct_specifier",
    )
    // C structs and Ruby modules count only where they are defined, not where they are named.
    private val BODY_ONLY = setOf("class_specifier", "struct_specifier", "module")
    /**
     * Node kinds that set the owner for their children without declaring a type.
     */
    private val SCOPES = setOf("impl_item")
    private val FUNCTIONS = setOf(
        "function_declaration", "method_declaration", "constructor_declaration", "function_definition",
        "method_definition", "generator_function_declaration", "function_item", "method", "singleton_method",
        "local_function_statement",
    )
    /**
     * Values that turn a variable declarator into a function declaration.
     */
    private val LAMBDAS = setOf("arrow_function", "function_expression", "function")
    private val CALLS = setOf(
        "call_expression", "method_invocation", "object_creation_expression", "call", "new_expression",
        "invocation_expression", "function_call_expression", "member_call_expression", "scoped_call_expression",
        "function_call",
    )
    /**
     * Calls of these kinds set Call.constructs, which lets FolderIndex link new Foo() to the type
     * Foo.
     */
    private val CONSTRUCTS = setOf("object_creation_expression", "new_expression")
    private val IMPORTS = setOf(
        "import_header", "import_declaration", "import_statement", "import_from_statement", "use_declaration",
        "using_directive", "import_spec", "namespace_use_declaration",
    )
    /**
     * A name within four levels of one of these nodes is a supertype.
     */
    private val HERITAGE = setOf(
        "delegation_specifier", "superclass", "super_interfaces", "extends_clause", "implements_clause",
        "class_heritage", "base_list", "inheritance_specifier", "extends_interfaces", "superclasses",
    )
    private val ANNOTATIONS = setOf("decorator", "annotation", "marker_annotation", "attribute_list", "attribute_item")
    /**
     * Searched in order as children of a function when it has no "parameters" field.
     */
    private val PARAMETERS = arrayOf("function_value_parameters", "formal_parameters", "parameter_list", "parameters")
    private val CALLEE_FIELDS = listOf("function", "constructor", "type", "method", "name")
    private val RECEIVER_FIELDS = listOf("object", "operand", "value", "receiver", "scope")
    private val NAME_FIELDS = listOf("name", "property", "field", "attribute", "function")
    private val ARGUMENTS = setOf("type_arguments", "arguments", "argument_list", "call_suffix", "value_arguments")
    /**
     * These are both words and node kinds, since a receiver may be a keyword node; they also keep
     * self and this out of the parameter counts.
     */
    private val SELF = setOf("this", "self", "cls", "this_expression", "self_expression")
}
