package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.CodeUse
import com.altatix.codemap.fileview.CodeUses

/** Pub imports a package by `package:name/...` — whatever is imported from it. */
object PubImports : ImportTrace {
    override val ecosystem = "pub"

    /**
     * The search term already pins the package, so every hit is accepted.
     */
    override fun find(name: String, uses: CodeUses): List<CodeUse> =
        uses.find("package:$name/") { true }
}
