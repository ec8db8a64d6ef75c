/*
 * Defines an Exposed table that holds one stored insight per workspace and path; the composite
 * primary key means a second row for the same pair is rejected.
 */
package com.altatix.codemap

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** One row per (workspace, path). */
internal object InsightsTable : Table(name = "codemap_insights") {
    val workspace = varchar("workspace", 1024)
    val path = varchar("path", 1024)
    val hash = varchar("hash", 64)
    val summary = text("summary")
    val tags = text("tags")
    /**
     * Complexity and note may be null; every other column must hold a value.
     */
    val complexity = varchar("complexity", 20).nullable()
    val note = text("note").nullable()
    val model = varchar("model", 200)
    val promptVersion = integer("prompt_version")
    val updatedAt = long("updated_at")
    override val primaryKey = PrimaryKey(workspace, path)
}
