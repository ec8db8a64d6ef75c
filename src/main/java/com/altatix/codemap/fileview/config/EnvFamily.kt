package com.altatix.codemap.fileview.config

import com.altatix.client.fileview.ConfigKey
import com.altatix.codemap.overview.parse.EnvKeys
import com.altatix.codemap.overview.parse.Placeholder

/**
 * The `.env` files of every stack -- `.env`, `.env.example`,
 * `.env.local`, named services like `auth.env`. The FILE is the config:
 * write a file with this name and it is listed and read.
 */
object EnvFamily : ConfigFamily {
    override val kind: String = "env"

    override fun holds(path: String): Boolean {
        val file = path.substringAfterLast('/')
        // Either end of the name counts: `.env.local` matches by its start and `auth.env` by its
        // end.
        return file.startsWith(".env") || file.endsWith(".env")
    }

    override fun readBy(name: String): (String) -> Boolean {
        // A use of a variable never takes part of a longer name with it,
        // whatever stands around the word -- `$POOL` must not read
        // inside `$POOL_SIZE`.
        val whole = Regex("(?<![A-Za-z0-9_])${Regex.escape(name)}(?![A-Za-z0-9_])")
        // The regex is built once per key and shared by every line the check is run on.
        return { line -> whole.containsMatchIn(line) }
    }

    override fun keys(path: String, text: String): List<ConfigKey> =
        EnvKeys.read(text.lines()).map { ConfigKey(it.name, it.line, it.note) }

    /** `.env` files have no placeholders. */
    override fun variables(text: String): List<Placeholder> = emptyList()
}
