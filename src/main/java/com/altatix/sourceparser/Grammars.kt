package com.altatix.sourceparser

import com.altatix.stubs.grammars.DotenvReader
import com.altatix.stubs.grammars.GroovyReader
import com.altatix.stubs.grammars.ProtoReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCSharp
import org.treesitter.TreeSitterCmake
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterDart
import org.treesitter.TreeSitterDockerfile
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterGraphql
import org.treesitter.TreeSitterHtml
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterJson
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterLua
import org.treesitter.TreeSitterPhp
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRuby
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterScala
import org.treesitter.TreeSitterSvelte
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/**
 * The grammars [SyntaxParser] knows, by name: tree-sitter languages (loaded once, kept for the life of
 * the process) and the readers that stand in for grammars no registry serves.
 */
object Grammars {

    /** Tree-sitter languages by grammar name. Vue templates are read with the html grammar. */
    private val LANGUAGES: Map<String, () -> TSLanguage> = mapOf(
        "bash" to ::TreeSitterBash,
        "dockerfile" to ::TreeSitterDockerfile,
        "json" to ::TreeSitterJson,
        "graphql" to ::TreeSitterGraphql,
        "html" to ::TreeSitterHtml,
        "vue" to ::TreeSitterHtml,
        "javascript" to ::TreeSitterJavascript,
        "typescript" to ::TreeSitterTypescript,
        "tsx" to ::TreeSitterTsx,
        "python" to ::TreeSitterPython,
        "kotlin" to ::TreeSitterKotlin,
        "swift" to ::TreeSitterSwift,
        "dart" to ::TreeSitterDart,
        "scala" to ::TreeSitterScala,
        "cmake" to ::TreeSitterCmake,
        "svelte" to ::TreeSitterSvelte,
        "java" to ::TreeSitterJava,
        "go" to ::TreeSitterGo,
        "rust" to ::TreeSitterRust,
        "c" to ::TreeSitterC,
        "cpp" to ::TreeSitterCpp,
        "csharp" to ::TreeSitterCSharp,
        "ruby" to ::TreeSitterRuby,
        "php" to ::TreeSitterPhp,
        "lua" to ::TreeSitterLua,
        "make" to ::make,
    )

    /** Hand-written readers for grammars that no registry serves (see stubs/grammars). */
    internal val READERS: Map<String, (String) -> SyntaxTree> = mapOf(
        "groovy" to GroovyReader::read,
        "dotenv" to DotenvReader::read,
        "proto" to ProtoReader::read,
    )

    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    /** The tree-sitter language called [name]; null when there is none; throws when it can't be loaded. */
    internal fun language(name: String): TSLanguage? =
        LANGUAGES[name]?.let { load -> loaded.computeIfAbsent(name) { load() } }

    /** Makes the named grammars ready; returns those that could NOT be made available (empty = all ready). */
    fun ensure(names: Collection<String>): List<String> =
        names.filter { name -> name !in READERS && runCatching { language(name) }.getOrNull() == null }

    /** The make grammar, compiled by the build from npm's tree-sitter-make into a resource of its own. */
    private fun make(): TSLanguage {
        val url = Grammars::class.java.getResource(MAKE_LIBRARY) ?: error("the make grammar was not built")
        val library = if (url.protocol == "file") Path.of(url.toURI()) else {
            Files.createTempFile("tree-sitter-make", ".so").also { file ->
                file.toFile().deleteOnExit()
                url.openStream().use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
            }
        }
        return TSLanguage.load(library.toString(), "tree_sitter_make")
    }

    private const val MAKE_LIBRARY = "/native/libtree-sitter-make.so"
}
