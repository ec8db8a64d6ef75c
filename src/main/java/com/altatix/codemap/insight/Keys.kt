package com.altatix.codemap.insight

import java.security.MessageDigest

/** Stable keys: a content fingerprint and an id slug. */
object Keys {
    /** The SHA-256 of [text] in lowercase hex. */
    fun sha(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** The words of [text], lowercased and joined by '-'; other characters are dropped, so it may be empty. */
    fun kebab(text: String): String =
        text.split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() }.joinToString("-") { it.lowercase() }
}
