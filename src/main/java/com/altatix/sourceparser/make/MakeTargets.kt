package com.altatix.sourceparser.make

import com.altatix.sourceparser.SyntaxTree

/** Reads the targets of a Makefile parsed with the `make` grammar. */
object MakeTargets {

    /** Every named target of every rule, in file order; special (`.PHONY`), pattern (`%`) and computed (`$`) names are left out. */
    fun read(tree: SyntaxTree): List<MakeTarget> {
        val top = tree.root.children
        return top.withIndex().filter { it.value.kind == "rule" }.flatMap { (i, rule) ->
            val recipe = rule.child("recipe")?.children.orEmpty()
                .filter { it.kind == "recipe_line" }
                .map { tree.text(it).trim() }
                .filter { it.isNotEmpty() }
            // The rule's own comment, or else a comment ending on the line directly above it.
            val note = (rule.child("comment")
                ?: top.getOrNull(i - 1)?.takeIf { it.kind == "comment" && it.endLine == rule.startLine - 1 })
                ?.let { tree.text(it).trimStart('#', ' ').trim() }
                ?.takeIf { it.isNotEmpty() }
            rule.child("targets")?.children.orEmpty().map { tree.text(it).trim() }
                .filter { it.isNotEmpty() && !it.startsWith(".") && '%' !in it && '$' !in it }
                .map { MakeTarget(it, rule.startLine, recipe, note) }
        }
    }
}
