package com.altatix.codemap.fileview.config

import com.altatix.client.fileview.ConfigKey
import com.altatix.codemap.overview.parse.Placeholder
import com.altatix.codemap.overview.parse.Placeholders
import com.altatix.codemap.overview.parse.YamlNode
import com.altatix.codemap.overview.parse.YamlTree
import com.altatix.projectmodel.PropertiesFile

/**
 * The `application` / `bootstrap` files of every stack -
 * `application.yml`, `application-{profile}.properties`, `bootstrap.yaml`,
 * and their kin. The FILE is the config: write a file with any of these
 * names (YAML or .properties) and it is read, whatever the stack. Every
 * line counts as a use of a key.
 */
object ApplicationFamily : ConfigFamily {
    /**
     * This label is what application config keys carry, next to "env" for env files.
     */
    override val kind: String = "application"

    private val names = setOf("application", "bootstrap")

    private val extensions = setOf("yml", "yaml", "properties")

    override fun holds(path: String): Boolean {
        val file = path.substringAfterLast('/')
        // The part before the first dot or dash: `application`,
        // `application-staging`, `bootstrap` -- but not `applications-lib`,
        // `bootstraps`.
        val name = file.substringBefore('.').substringBefore('-')
        // The extension is the text after the last dot, so `application-staging.yml` gives `yml`;
        // a name with no dot yields the whole name, which never matches.
        val extension = file.substringAfterLast('.')
        return name in names && extension in extensions
    }

    /**
     * The key name is ignored: every line of code counts as a use of any application key.
     */
    override fun readBy(name: String): (String) -> Boolean = { true }

    override fun keys(path: String, text: String): List<ConfigKey>? {
        if (path.endsWith(".properties")) return properties(text)
        val tree = YamlTree.read(text)
        // A YAML file whose top is a list or scalar is readable but names no keys, so it gives an
        // empty list, not null.
        if (tree != null) return if (tree.mapping) flatten(tree, "") else emptyList()
        // Unreadable YAML gives up every key, never a half page.
        return if (text.isBlank()) emptyList() else null
    }

    override fun variables(text: String): List<Placeholder> = Placeholders.read(text.lines())

    /** A mapping's nested keys read as named -- `spring.kafka.topic`. */
    private fun flatten(node: YamlNode, prefix: String): List<ConfigKey> =
        node.children.flatMap { child ->
            val name = if (prefix.isEmpty()) child.key.orEmpty() else "$prefix.${child.key}"
            // Only mappings nest further; a list or scalar ends the key here, so `spring: kafka:
            // topic: x` yields `spring.kafka.topic` at the line of `topic`.
            if (child.mapping) flatten(child, name) else listOf(ConfigKey(name, child.line))
        }

    /** The keys a Java properties file reads as named, each on its line. */
    private fun properties(text: String): List<ConfigKey> =
        PropertiesFile.keys(text).map { (name, line) -> ConfigKey(name, line) }
}
