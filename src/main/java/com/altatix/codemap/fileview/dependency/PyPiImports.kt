package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.CodeUse
import com.altatix.codemap.fileview.CodeUses

/**
 * PyPI imports a module by its Python module name, not the distribution name: lowercased,
 * with `-` and `.` turned into `_`. Its hits are not [counted].
 */
object PyPiImports : ImportTrace {
    override val ecosystem = "pypi"

    override val counted = false

    override fun find(name: String, uses: CodeUses): List<CodeUse> {
        // `Flask-SQLAlchemy` becomes `flask_sqlalchemy`.
        val module = name.lowercase().replace('-', '_').replace('.', '_')
        // `\b` keeps `six` from matching `sixer`, and the anchor skips mentions that aren't import
        // statements.
        val imported = Regex("""^\s*(import|from)\s+${Regex.escape(module)}\b""")
        return uses.find(module) { imported.containsMatchIn(it) }
    }
}
