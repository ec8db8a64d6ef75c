package com.altatix.codemap.fileview

import com.altatix.client.fileview.FileFinding
import com.altatix.client.fileview.MakeCommand
import com.altatix.client.fileview.MakeRule
import com.altatix.client.fileview.MakeVariable
import com.altatix.client.fileview.MakefilePicture
import com.altatix.client.readme.ReadmeClaim
import com.altatix.client.readme.ReadmeClaims
import com.altatix.codemap.readme.ReadmeVerifier
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/** Reads a Makefile with the `make` grammar into a picture (targets, recipes,
 *  variables), plus findings: prerequisites and includes that point at nothing,
 *  and recipe commands that the README verifier flags. */
class MakefileReader(
    private val repo: RepoPaths,
    private val verifier: ReadmeVerifier,
) : FileView<MakefilePicture> {

    override fun read(path: String, text: String): MakefilePicture {
        // A parse failure yields an empty picture with no findings rather than an exception.
        val tree = runCatching { SyntaxParser.parse("make", text) }.getOrNull()
            ?: return MakefilePicture(emptyList(), emptyList(), emptyList(), readmeClaims = false)

        val top = tree.root.children
        // Indices into top are kept so a rule can look at the sibling just before it for a
        // comment.
        val rules = top.withIndex().filter { it.value.kind == "rule" }

        val phony = rules
            .filter { (_, n) -> tree.targets(n).contains(".PHONY") }
            .flatMap { (_, n) -> tree.prerequisites(n) }
            .toSet()

        // One rule node with several targets becomes several MakeRules sharing the same line, deps
        // and recipe. The findings pass therefore dedupes by line.
        val makeRules = rules.flatMap { (i, rule) ->
            val recipe = rule.child("recipe")?.children.orEmpty()
                .filter { it.kind == "recipe_line" }
                .map { node -> MakeCommand(node.startLine, tree.text(node).trim()) }
                .filter { it.text.isNotEmpty() }
            // The rule's own comment, or else a comment ending on the line directly above it.
            val note = (rule.child("comment")
                ?: top.getOrNull(i - 1)?.takeIf {
                    // The comment must end on the line right above the rule. A blank line in
                    // between detaches it.
                    it.kind == "comment" && it.endLine == rule.startLine - 1
                })
                ?.let { tree.text(it).trimStart('#', ' ').trim() }
                ?.takeIf { it.isNotEmpty() }
            val deps = tree.prerequisites(rule)
            // Special targets such as .PHONY, pattern rules and targets built from variables are
            // not listed as rules.
            tree.targets(rule)
                .filter { it.isNotEmpty() && !it.startsWith(".") && !it.contains('%') && !it.contains('$') }
                .map { name -> MakeRule(name, rule.startLine, deps, recipe, note, name in phony) }
        }

        // The whole tree is walked, so assignments nested under other nodes are included too. A
        // missing value becomes an empty string.
        val variables = tree.root.walk()
            .filter { it.kind == "variable_assignment" }
            .mapNotNull { node ->
                node.field("name")?.let { n ->
                    MakeVariable(tree.text(n).trim(), node.startLine, node.field("value")?.let { tree.text(it).trim() }.orEmpty())
                }
            }.toList()

        val dir = RepoPaths.dirOf(path)
        // mainTarget is the first listed target after that filter.
        return MakefilePicture(
            rules = makeRules,
            variables = variables,
            findings = findings(tree, path, dir, makeRules),
            mainTarget = makeRules.firstOrNull()?.name,
        )
    }

    private fun SyntaxTree.targets(rule: SyntaxNode): List<String> =
        rule.child("targets")?.children.orEmpty().map { text(it).trim() }

    /**
     * "|" separates order-only prerequisites, so both kinds end up in one list.
     */
    private fun SyntaxTree.prerequisites(rule: SyntaxNode): List<String> =
        rule.child("prerequisites")?.children.orEmpty()
            .map { text(it).trim() }
            .filter { it.isNotEmpty() && it != "|" }

    private fun findings(
        tree: SyntaxTree,
        path: String,
        dir: String,
        rules: List<MakeRule>,
    ): List<FileFinding> {
        val out = mutableListOf<FileFinding>()
        val targets = rules.map { it.name }.toSet()

        // Prerequisites that are neither a target nor an existing file. Anything with
        // $ or % in it, or starting with a dot, is skipped.
        rules.distinctBy { it.line }.forEach { rule ->
            rule.prerequisites.forEach { need ->
                if (need !in targets
                    && "$" !in need && "%" !in need && !need.startsWith(".")
                    && repo.resolve(dir, need)?.let(repo::exists) != true
                ) out += FileFinding(rule.line, "prerequisite", need, "There is no target or file \"$need\".")
            }
        }

        // Included files that don't exist. -include answers for itself.
        tree.root.walk().filter { it.kind == "include_directive" }.forEach { node ->
            node.children.filter { it.kind == "list" || it.kind == "word" }
                .flatMap { if (it.kind == "list") it.children else listOf(it) }
                .map { tree.text(it).trim() }
                .filter { it.isNotEmpty() && "$" !in it && "*" !in it }
                .forEach { need ->
                    val file = repo.resolve(dir, need)
                    // A leading "-" marks -include, where a missing file is allowed.
                    if (!tree.text(node).trimStart().startsWith("-")
                        && file?.let(repo::exists) != true
                    ) out += FileFinding(node.startLine, "include", need, "There is no $need to include.")
                }
        }

        // Recipe commands go through the README verifier, run from the Makefile's directory.
        val commands = rules.distinctBy { it.line }.flatMap { it.recipe }.distinctBy { it.line }
            .filterNot { "$" in it.text }
            .map { ReadmeClaim(it.line - if (dir.isEmpty()) 1 else 2, if (dir.isEmpty()) it.text.trimStart('@', '-', '+').trim() else "cd $dir\n" + it.text.trimStart('@', '-', '+').trim()) }
        // With a directory, each claim starts with an added cd line. Findings about that line, or
        // mentioning "$", are dropped below.
        if (commands.isNotEmpty()) {
            verifier.verify(
                ReadmeClaims(
                    path = path,
                    claims = commands,
                ),
            ).findings
                .filterNot { "$" in it.text || dir.isNotEmpty() && it.text.startsWith("cd $dir") }
                .forEach { out += FileFinding(it.line, "command", it.text, it.message) }
        }

        // Findings from the three passes interleave, so they are ordered by line here.
        return out.sortedBy { it.line }
    }
}
