/*
 * Extracts RPC methods from proto text: read parses it with the proto grammar and passes each
 * service node to readService, which maps that node's direct rpc children to Method values.
 */
package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

object ProtoServices {
    const val GRAMMAR = "proto"

    data class Method(val service: String, val name: String, val line: Int)

    fun reads(path: String): Boolean = path.endsWith(".proto")

    /** Walks the parse tree for every RPC declared in its `service` blocks. */
    fun read(text: String): List<Method> {
        /**
         * A non-empty result from ensure ends the read with an empty list.
         */
        if (Grammars.ensure(listOf(GRAMMAR)).isNotEmpty()) return emptyList()
        /**
         * A parse exception also yields an empty list instead of propagating.
         */
        val tree = runCatching { SyntaxParser.parse(GRAMMAR, text) }.getOrNull() ?: return emptyList()
        return tree.root.walk()
            .filter { it.kind == "service" }
            .flatMap { readService(tree, it) }
            .toList()
    }

    private fun readService(tree: SyntaxTree, service: SyntaxNode): List<Method> {
        // A service without a service_name child gets an empty name.
        val name = service.child("service_name")?.let { tree.text(it).trim() }.orEmpty()
        return service.children
            .filter { it.kind == "rpc" }
            .mapNotNull { rpc ->
                rpc.child("rpc_name")?.let {
                    Method(service = name, name = tree.text(it).trim(), line = rpc.startLine)
                }
            }
    }
}
