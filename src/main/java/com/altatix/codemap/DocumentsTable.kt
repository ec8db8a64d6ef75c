package com.altatix.codemap

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Table layout for stored codemap documents, one row per workspace and kind.
 *
 * @property workspace workspace the document belongs to
 * @property kind kind of the document
 * @property fingerprint fingerprint stored with the document
 * @property body document text
 * @property model model name stored with the document
 * @property updatedAt time the row was last updated
 */
object DocumentsTable : Table("codemap_documents") {
    val workspace = varchar("workspace", 1024)
    val kind = varchar("kind", 20)
    val fingerprint = varchar("fingerprint", 64)
    val body = text("body")
    val model = varchar("model", 200)
    val updatedAt = long("updated_at")

    /**
     * The composite key allows only one row per workspace and kind, so a second document for the
     * same pair cannot be added as a new row.
     */
    override val primaryKey = PrimaryKey(workspace, kind)
}
