/*
 * Turns a Gradle script into a flat list of statements, each tagged with the names of the blocks
 * around it and the line it starts on, and then matches each statement against regexes to gather
 * plugins, dependencies, project references, a Compose Desktop block and a main-class line. parse
 * drives the work: statements does the lexing and the block stack, and plugin and dependency read
 * single statements. Anything found inside a `subprojects` or `allprojects` block goes into
 * separate lists for child projects. For each kind of item, the first match wins.
 */
package com.altatix.projectmodel.gradle

/**
 * Reads Gradle build scripts, Kotlin DSL (`.gradle.kts`) or Groovy DSL (`.gradle`), by their
 * structure: statements inside the named blocks that hold them (`plugins`, `dependencies`,
 * `subprojects`, `compose.desktop`, …). Comments and string contents never open or close a block.
 */
object GradleScripts {
    /**
     * Matches anywhere in a statement and in any block, so it covers Groovy `apply plugin: 'java'`
     * and Kotlin `apply(plugin = "java")`.
     */
    private val APPLY = Regex("""\bapply\s*\(?\s*plugin\s*[:=]\s*["']([^"']+)["']""")
    private val ID = Regex("""^id\s*\(?\s*["']([^"']+)["']""")
    /**
     * `alias(libs.plugins.kotlin.jvm)` captures `kotlin.jvm`, the same dotted form that
     * GradleVersionCatalog.plugins uses as keys.
     */
    private val ALIAS = Regex("""^alias\s*\(\s*\w+\.plugins\.([\w.]+)\s*\)""")
    private val KOTLIN = Regex("""^kotlin\s*\(\s*["']([^"']+)["']\s*\)""")
    private val CORE = Regex("""^`?([A-Za-z][\w-]*)`?$""")
    /**
     * DOT_MATCHES_ALL is needed because a multi-line string literal keeps its newlines in the
     * statement text.
     */
    private val CALL = Regex("""^["']?([A-Za-z_]\w*)["']?\s*(\(.*\)|\s.*)$""", RegexOption.DOT_MATCHES_ALL)
    private val LITERAL = Regex("""^["']([^"']*)["']$""")
    /**
     * The lazy group leaves a trailing `.get()` out, so `libs.foo.bar.get()` gives `libs.foo.bar`.
     */
    private val ACCESSOR = Regex("""^(libs\.[\w.]+?)(\.get\(\))?$""")
    private val GROUP = Regex("""\bgroup\s*[:=]\s*["']([^"']+)["']""")
    private val NAME = Regex("""\bname\s*[:=]\s*["']([^"']+)["']""")
    private val VERSION = Regex("""\bversion\s*[:=]\s*["']([^"']+)["']""")
    private val MAIN_CLASS = Regex("""\b(mainClass|mainClassName)\b\s*(=|\.set\s*\()|["']Main-Class["']""")
    private val NOT_APPLIED = Regex("""\bapply\s*\(?\s*false\b""")
    private val CHILDREN = setOf("subprojects", "allprojects")
    private val PROJECT = Regex("""\bproject\s*\(\s*(?:path\s*[:=]\s*)?["']([^"']+)["']""")
    /**
     * This also matches type-safe `projects.core`, where PROJECT finds no path and the
     * GradleProject gets null.
     */
    private val PROJECT_CALL = Regex("""\bprojects?[.(]""")
    private val NOT_CONFIGURATIONS = setOf("val", "var", "def", "if", "else", "for", "return", "constraints", "components", "modules")

    /** The script at [path]; unreadable input gives an empty script. */
    fun parse(path: String, text: String): GradleScript {
        val plugins = ArrayList<GradlePlugin>()
        val forChildren = ArrayList<GradlePlugin>()
        val dependencies = ArrayList<GradleDependency>()
        val childDependencies = ArrayList<GradleDependency>()
        val projects = ArrayList<GradleProject>()
        var desktop: Int? = null
        var mainClass: Int? = null
        for (s in statements(text)) {
            // A statement counts for child projects when any enclosing block is `subprojects` or
            // `allprojects`, however deeply it is nested.
            val children = s.blocks.any { it in CHILDREN }
            val last = s.blocks.lastOrNull()
            // `apply false` only puts a plugin on the classpath for other projects.
            if (last == "plugins" && !NOT_APPLIED.containsMatchIn(s.text)) plugin(s, kotlin = path.endsWith(".kts"))?.let { if (children) forChildren += it else plugins += it }
            APPLY.find(s.text)?.let { (if (children) forChildren else plugins) += GradlePlugin(it.groupValues[1], false, s.line) }
            // Entries under `buildscript { dependencies { … } }` are skipped even though their
            // innermost block is `dependencies`.
            if (last == "dependencies" && "buildscript" !in s.blocks) {
                dependency(s)?.let { if (children) childDependencies += it else dependencies += it }
                if (PROJECT_CALL.containsMatchIn(s.text)) projects += GradleProject(PROJECT.find(s.text)?.groupValues?.get(1))
            }
            // `compose.desktop {` gives the header statement "compose.desktop", while `compose {
            // desktop {` gives "desktop" inside `compose`; either way the header's line is kept.
            if (desktop == null && (s.text == "compose.desktop" || s.text == "desktop" && last == "compose")) desktop = s.line
            if (mainClass == null && MAIN_CLASS.containsMatchIn(s.text)) mainClass = s.line
        }
        return GradleScript(plugins, forChildren, dependencies, childDependencies, desktop, mainClass, projects)
    }

    /** A plugin line of a `plugins {}` block; bare core plugin names (`application`) only in the Kotlin DSL. */
    private fun plugin(s: Statement, kotlin: Boolean): GradlePlugin? {
        ID.find(s.text)?.let { return GradlePlugin(it.groupValues[1], false, s.line) }
        ALIAS.find(s.text)?.let { return GradlePlugin(it.groupValues[1], true, s.line) }
        KOTLIN.find(s.text)?.let { return GradlePlugin("org.jetbrains.kotlin.${it.groupValues[1]}", false, s.line) }
        if (kotlin) CORE.find(s.text)?.let { return GradlePlugin(it.groupValues[1], false, s.line) }
        return null
    }

    /** A `configuration(notation)` line of a `dependencies {}` block. */
    private fun dependency(s: Statement): GradleDependency? {
        val call = CALL.matchEntire(s.text) ?: return null
        val configuration = call.groupValues[1].takeUnless { it in NOT_CONFIGURATIONS } ?: return null
        var notation = call.groupValues[2].trim()
        // `("g:a:1")` becomes `"g:a:1"`; a Groovy call without parentheses is left as it is.
        if (notation.startsWith("(") && notation.endsWith(")")) notation = notation.substring(1, notation.length - 1).trim()
        if (notation.isEmpty()) return null
        val literal = LITERAL.matchEntire(notation)?.groupValues?.get(1)
        // Examples: `"g:a:1"` gives `g:a:1`; `group: 'g', name: 'a', version: '1'` gives `g:a:1`;
        // `kotlin("stdlib")` gives `org.jetbrains.kotlin:kotlin-stdlib`. A literal without a colon
        // gives null here.
        val coordinate = when {
            literal != null -> literal.takeIf { ':' in it }
            GROUP.containsMatchIn(notation) && NAME.containsMatchIn(notation) ->
                listOfNotNull(GROUP.find(notation), NAME.find(notation), VERSION.find(notation)).joinToString(":") { it.groupValues[1] }
            else -> KOTLIN.matchEntire(notation)?.let { "org.jetbrains.kotlin:kotlin-${it.groupValues[1]}" }
        }
        val accessor = if (coordinate == null) ACCESSOR.matchEntire(notation)?.groupValues?.get(1) else null
        // The raw notation is kept only when neither a coordinate nor a catalog accessor was
        // found, for example `project(":core")` or `files(…)`.
        return GradleDependency(configuration, coordinate, accessor, notation.takeIf { coordinate == null && accessor == null }, s.line)
    }

    /** One statement, with the names of the blocks it sits in (outermost first) and its first line. */
    private class Statement(val blocks: List<String>, val text: String, val line: Int)

    /**
     * Splits a script into statements: a statement ends at a line end or `;` outside parentheses,
     * and at the `{` that opens a block, whose name is the statement before it (its leading
     * dotted identifier). Braces inside parentheses are lambdas, kept in their statement.
     */
    private fun statements(text: String): List<Statement> {
        val out = ArrayList<Statement>()
        val blocks = ArrayList<String>()
        val current = StringBuilder()
        var start = 1
        var line = 1
        var parens = 0
        var inner = 0
        fun end() {
            val s = current.toString().trim()
            // toList copies the stack, so later pushes and pops don't change statements already
            // emitted.
            if (s.isNotEmpty()) out += Statement(blocks.toList(), s, start)
            current.setLength(0)
        }
        fun add(c: Char) {
            // start is set to the line of the first non-blank character, so leading newlines
            // turned into spaces don't move it.
            if (current.isBlank() && !c.isWhitespace()) start = line
            current.append(c)
        }
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // The loop stops before the newline, so the newline branch still counts the line
                // and ends the statement.
                text.startsWith("//", i) -> { while (i + 1 < text.length && text[i + 1] != '\n') i++ }
                text.startsWith("/*", i) -> {
                    val close = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it }
                    line += text.substring(i, close).count { it == '\n' }
                    i = close + 1
                }
                c == '"' || c == '\'' -> {
                    val quote = if (text.startsWith("$c$c$c", i)) "$c$c$c" else "$c"
                    var j = i + quote.length
                    while (j < text.length && !text.startsWith(quote, j)) j += if (text[j] == '\\') 2 else 1
                    val literal = text.substring(i, minOf(j + quote.length, text.length))
                    // The quotes stay in the statement for the regexes, but braces and parentheses
                    // inside strings never reach the branches below.
                    literal.forEach(::add)
                    line += literal.count { it == '\n' }
                    i = j + quote.length - 1
                }
                // Inside parentheses or a lambda, a newline becomes a space, so a call written
                // over several lines stays one statement.
                c == '\n' -> { line++; if (parens == 0 && inner == 0) end() else current.append(' ') }
                c == ';' && parens == 0 && inner == 0 -> end()
                c == '(' -> { parens++; add(c) }
                c == ')' -> { parens = maxOf(0, parens - 1); add(c) }
                c == '{' && (parens > 0 || inner > 0) -> { inner++; add(c) }
                c == '}' && inner > 0 -> { inner--; add(c) }
                // For `dependencies {`, the header "dependencies" is emitted in the outer blocks,
                // and "dependencies" is then pushed for the statements inside.
                c == '{' -> {
                    val header = current.toString().trim()
                    end()
                    blocks += Regex("""^[\w.]+""").find(header)?.value ?: header
                }
                // A `}` with no open block ends the statement and leaves the stack empty.
                c == '}' -> { end(); if (blocks.isNotEmpty()) blocks.removeAt(blocks.size - 1) }
                else -> add(c)
            }
            i++
        }
        /**
         * This flushes a last statement that has no newline after it.
         */
        end()
        return out
    }
}
