package com.altatix.codemap.inspect.references

import com.altatix.sourceparser.ImportPaths
import com.altatix.sourceparser.Language

object Imports {
    /** Rust path roots that never name a dependency. */
    private val RUST_OWN = setOf("crate", "self", "super", "std", "core", "alloc")

    /** Import paths in the text that name outside packages. */
    fun of(language: String?, text: String): List<String> {
        // A null language, or an id forId does not resolve, gives no imports rather than an error.
        val lang = language?.let { Language.forId(it) } ?: return emptyList()
        // A parser failure is swallowed, so text that cannot be parsed reads as having no imports.
        return runCatching { ImportPaths.of(lang, text) }
            .getOrElse { emptyList() }
            // Relative (`./x`, `../y`), absolute, and Rust's own path roots are dropped.
            .filterNot { it.startsWith('.') || it.startsWith('/') || (lang == Language.RUST && it in RUST_OWN) }
    }
}
