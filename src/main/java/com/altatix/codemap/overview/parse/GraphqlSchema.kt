package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads GraphQL schema text and lifts the Query/Mutation/Subscription root fields. The text is
 * parsed with the `graphql` grammar rather than matched with a regex.
 *
 * `#import` lines are not followed and resolvers are not resolved. Root fields are attributed by
 * their root type's name (`Query.x` = Query); `extend type Query/Mutation/Subscription` adds to
 * those kinds too. This is a shallow name heuristic.
 */
object GraphqlSchema {
  const val GRAMMAR = "graphql"

  /** Extensions that mean "this file can carry a GraphQL schema". */
  private val EXTENSIONS = setOf("graphql", "graphqls", "gql")

  /** A root-field operation: the field [name] and its [kind] (query/mutation/subscription). */
  data class Operation(val name: String, val kind: String, val line: Int)

  /** True when [path]'s extension indicates a GraphQL file worth reading. */
  fun reads(path: String): Boolean = path.substringAfterLast('.', "") in EXTENSIONS

  /** The conventional root-type names mapped to their GraphQL operation kind. */
  private val ROOTS = mapOf("Query" to "query", "Mutation" to "mutation", "Subscription" to "subscription")

  /**
   * The [Operation]s declared under [text]'s Query/Mutation/Subscription root types. Returns empty
   * (rather than throwing) when the grammar is missing or the text won't parse.
   */
  fun read(text: String): List<Operation> {
    // A non-empty result from ensure means the grammar isn't available, so nothing is read.
    if (Grammars.ensure(listOf(GRAMMAR)).isNotEmpty()) return emptyList()
    // A parse failure yields an empty list rather than partial results.
    val tree = runCatching { SyntaxParser.parse(GRAMMAR, text) }.getOrNull() ?: return emptyList()
    // Materialized once because both the root-mapping pass and the field pass scan every node.
    val nodes = tree.root.walk().toList()

    // Root-type names can be renamed via `schema { query: QueryRoot mutation: MutRoot }`,
    // so map each real type name -> its operation kind before reading fields.
    val roots = ROOTS + nodes
      .filter { it.kind == "root_operation_type_definition" }
      .mapNotNull { op ->
        val kind = op.child("operation_type")?.let { tree.text(it).trim() } ?: return@mapNotNull null
        // An operation entry with no named type, or whose name can't be read, adds no mapping.
        val named = op.child("named_type") ?: return@mapNotNull null
        readName(tree, named)?.let { it to kind }
      }
      .toMap()

    // The ROOTS defaults stay in the map alongside any schema renames, so a type named Query still
    // counts. Extensions go through the same lookup as definitions.
    return nodes
      .filter { it.kind == "object_type_definition" || it.kind == "object_type_extension" }
      .flatMap { type ->
        val kind = roots[readName(tree, type)] ?: return@flatMap emptyList<Operation>()
        // A type with no fields block contributes nothing, and each operation's line is its name
        // node's start line.
        type.child("fields_definition")?.children.orEmpty()
          .filter { it.kind == "field_definition" }
          .mapNotNull { field ->
            field.child("name")?.let { Operation(readName(tree, field) ?: return@let null, kind, it.startLine) }
          }
      }
  }

  /** The trimmed text of a definition's `name` child, or null if it can't be read. */
  private fun readName(tree: SyntaxTree, definition: SyntaxNode): String? =
    definition.child("name")?.let { tree.text(it).trim() }
}
