package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.CodeUse
import com.altatix.codemap.fileview.CodeUses

/** Go imports a module by its quoted import path — either a package under it (`"name/`) or itself (`"name"`). */
object GoImports : ImportTrace {
    override val ecosystem = "go"

    /**
     * Ending in `/` or `"` keeps `name` from also matching a longer module path.
     */
    override fun find(name: String, uses: CodeUses): List<CodeUse> =
        uses.find(name) { "\"$name/" in it || "\"$name\"" in it }
}
