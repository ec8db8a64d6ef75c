/*
 * Groups the insights, documents, summaries and health-rulings tables into a single SQLite schema
 * named codemap.
 */
package com.altatix.codemap

import com.altatix.codemap.health.HealthRulingsTable
import com.altatix.sqlite.SqliteDatabase

object CodeMapSchema {
    val schema: SqliteDatabase.Schema = SqliteDatabase.Schema(
        1,
        tables = listOf(InsightsTable, DocumentsTable, SummariesTable, HealthRulingsTable),
        name = "codemap",
    )
}
