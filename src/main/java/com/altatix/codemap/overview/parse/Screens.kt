/*
 * Turns a project's files into a sorted list of screens in two ways. byPlace works from paths
 * alone and applies folder-naming rules. declared parses router source with SyntaxParser and walks
 * the tree for literal path values. mayDeclare is a cheap text check that can be used to skip
 * parsing files that cannot declare routes. CODE is shared by all three, and both finders keep one
 * Screen per route.
 */
package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Screen-router detection. `byPlace` finds web screens by file location and name when
 * only the file tree is known; `mayDeclare`/`declared` find the screens that router code
 * declares, from parsed source instead.
 */
object Screens {
    /**
     * byPlace always sets line to 1; declared uses the start line of the matching node.
     */
    data class Screen(
        val route: String,
        val file: String,
        val line: Int,
    )

    private val CODE = setOf("tsx", "jsx", "ts", "js")
    private val PAGES = CODE + setOf("vue", "astro", "svelte", "md", "mdx")

    fun byPlace(dir: String, files: List<String>, mobile: Boolean): List<Screen> {
        /**
         * An empty dir leaves the prefix empty, so every file passes the filter.
         */
        val under = if (dir.isEmpty()) "" else "$dir/"
        return files.filter { it.startsWith(under) }.mapNotNull { file ->
            val parts = file.removePrefix(under).split('/').let {
                // Dropping a leading src segment makes src/app/x and app/x map to the same route.
                if (it.firstOrNull() == "src") it.drop(1) else it
            }
            // A route needs at least a top folder and a file name.
            if (parts.size < 2) return@mapNotNull null
            val stem = parts.last().substringBeforeLast('.')
            val ext = parts.last().substringAfterLast('.', "")
            // Keeps only the folders between the top folder and the file, so
            // app/blog/[id]/page.tsx gives blog and [id], and the route is /blog/[id].
            val dirParts = parts.drop(1).dropLast(1)
            val route = when {
                parts[0] == "app" && stem == "page" && ext in (CODE + "mdx") -> dirParts
                // Rules are tried in order, so app/routes/page.tsx matches the page rule first.
                // Otherwise app/routes/blog.$id.tsx splits its stem into blog and $id.
                parts[0] == "app" && dirParts.firstOrNull() == "routes" && ext in CODE ->
                    stem.split('.').filter { it != "_index" && it != "index" }
                parts[0] == "app" && mobile && ext in CODE && !stem.startsWith("_") &&
                    !stem.startsWith("+") -> dirParts + listOfNotNull(stem.takeIf { it != "index" })
                parts[0] == "pages" && ext in PAGES && dirParts.firstOrNull() != "api" &&
                    !stem.startsWith("_") -> dirParts + listOfNotNull(stem.takeIf { it != "index" })
                parts[0] == "routes" && parts.last() == "+page.svelte" -> dirParts
                else -> return@mapNotNull null
            }
            // Parenthesised group folders are dropped, so app/(shop)/cart/page.tsx becomes /cart.
            val url = route.filterNot { it.startsWith("(") && it.endsWith(")") }.joinToString("/")
            Screen("/$url", file, 1)
        }.distinctBy { it.route }.sortedBy { it.route }
    }

    private val ROUTERS = listOf("<Route", "createBrowserRouter", "createHashRouter", "createMemoryRouter")

    fun mayDeclare(path: String, source: String): Boolean =
        path.substringAfterLast('.', "") in CODE && ROUTERS.any { it in source }

    fun declared(file: String, source: String): List<Screen> {
        val grammar = when {
            file.endsWith(".tsx") -> "tsx"
            file.endsWith(".ts") -> "typescript"
            else -> "javascript"
        }
        // A parse failure yields no screens instead of an exception.
        val tree = runCatching { SyntaxParser.parse(grammar, source) }.getOrNull() ?: return emptyList()
        return tree.root.walk().mapNotNull { node ->
            val route = when (node.kind) {
                "pair" -> {
                    // Quotes are trimmed so that both path and "path" keys match.
                    val key = node.field("key")?.let { tree.text(it).trim('"', '\'') }
                    if (key == "path") declaredPlain(tree, node.field("value")) else null
                }

                "jsx_opening_element", "jsx_self_closing_element" -> {
                    val name = node.field("name")?.let(tree::text)
                    if (name != "Route") return@mapNotNull null
                    val attr = node.children.filter { it.kind == "jsx_attribute" }
                        .find { ch -> ch.child("property_identifier")?.let(tree::text) == "path" }
                        ?: return@mapNotNull null
                    // Only a plain string, or a string wrapped in braces, is accepted as the path.
                    declaredPlain(tree, attr.child("string") ?: attr.child("jsx_expression")?.child("string"))
                }

                else -> null
            } ?: return@mapNotNull null
            Screen(if (route.startsWith("/")) route else "/$route", file, node.startLine)
        }.distinctBy { it.route }.toList()
    }

    private fun declaredPlain(tree: SyntaxTree, node: SyntaxNode?): String? {
        node ?: return null
        // Any child other than a plain fragment, such as an escape or interpolation, rejects the
        // value.
        if (node.kind != "string" || node.children.any { it.kind != "string_fragment" }) return null
        return node.children.joinToString("") { tree.text(it) }
    }
}
