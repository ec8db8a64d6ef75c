/*
 * Maps stored summaries to an Exposed table that keeps each text body beside its hash, model name
 * and a numeric update time.
 */
package com.altatix.codemap

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** Summaries keyed by workspace, path and folder flag. */
object SummariesTable : Table("codemap_summaries") {
    val workspace: Column<String> = varchar("workspace", 1024)
    val path: Column<String> = varchar("path", 1024)
    val folder: Column<Boolean> = bool("folder")
    val hash: Column<String> = varchar("hash", 64)
    val body: Column<String> = text("body")
    val model: Column<String> = varchar("model", 200)
    val updatedAt: Column<Long> = long("updated_at")

    /**
     * A file and a folder with the same path keep separate rows.
     */
    override val primaryKey = PrimaryKey(workspace, path, folder)
}
