/*
 * Builds a picture of one config file from its directory siblings of the same family, its own keys
 * and the code that reads them. Each key lists every sibling that also defines its name, and only
 * keys among the first SEARCHED get a search for readers. Variables the text refers to are
 * searched as environment names through EnvFamily, one entry per distinct name. If the file's own
 * keys can't be parsed, only the kind and the file list come back.
 */
package com.altatix.codemap.fileview

import com.altatix.client.fileview.CodeUse
import com.altatix.client.fileview.ConfigKey
import com.altatix.client.fileview.ConfigPicture
import com.altatix.codemap.fileview.config.ConfigFamily
import com.altatix.codemap.fileview.config.EnvFamily
import com.altatix.codemap.overview.fact.OpenFolder

/** Reads one config file: its own keys, and where each name is defined and used. */
class ConfigReader(private val folder: OpenFolder, private val uses: CodeUses) : FileView<ConfigPicture> {

    override fun read(path: String, text: String): ConfigPicture {
        val family = ConfigFamily.of(path)
        val dir = RepoPaths.dirOf(path)
        val listed = folder.files.filter { RepoPaths.dirOf(it) == dir && family.holds(it) }
        // The file being read is always listed.
        val files = (if (path in listed) listed else listed + path).sorted()
        // A null from keys means the text could not be parsed, so no keys or variables are
        // returned.
        val own = family.keys(path, text)
            ?: return ConfigPicture(family.kind, files, emptyList())

        // Each sibling's text is parsed here; a sibling that can't be parsed counts as defining no
        // names.
        val others = files.filter { it != path }.associateWith { family.keys(it, folder.text(it))?.names().orEmpty() }
        val searched = own.take(SEARCHED).names()
        val keys = own.map { key ->
            key.copy(
                definedIn = listOf(path) + others.filterValues { key.name in it }.keys,
                readers = if (key.name in searched) readers(key.name, family, path) else emptyList(),
            )
        }
        val reads = family.variables(text).distinctBy { it.name }
            .map { ConfigKey(it.name, it.line, readers = readers(it.name, EnvFamily, path)) }
        return ConfigPicture(family.kind, files, keys, reads)
    }

    /**
     * Uses inside the config file itself are dropped.
     */
    private fun readers(name: String, family: ConfigFamily, path: String): List<CodeUse> =
        uses.find(name, family.readBy(name)).filter { it.file != path }

    private fun List<ConfigKey>.names(): Set<String> = mapTo(mutableSetOf()) { it.name }

    private companion object {
        /** Only this many of a file's own keys are searched for readers. */
        const val SEARCHED = 150
    }
}
