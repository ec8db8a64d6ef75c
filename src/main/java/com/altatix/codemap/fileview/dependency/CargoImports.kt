package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.CodeUse
import com.altatix.codemap.fileview.CodeUses

/**
 * Rust code reaches a crate by its name spelled with underscores:
 * a path through `crate_name::`, or a `use` / `extern crate` of it.
 */
object CargoImports : ImportTrace {
    override val ecosystem: String = "cargo"

    override fun find(name: String, uses: CodeUses): List<CodeUse> {
        // A crate named `serde-json` in Cargo is written `serde_json` in code.
        val crate = name.replace('-', '_')
        val used = Regex("\\b(use|extern crate)\\s+" + Regex.escape(crate) + "\\b")
        val path = Regex("\\b" + Regex.escape(crate) + "::")
        // A line counts when it holds a `crate::` path or a `use` / `extern crate` of the crate.
        return uses.find(crate) { path.containsMatchIn(it) || used.containsMatchIn(it) }
    }
}
