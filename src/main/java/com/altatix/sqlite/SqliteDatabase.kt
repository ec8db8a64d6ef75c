package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * One SQLite file, read and written through Exposed transactions. Writes are serialised.
 */
class SqliteDatabase private constructor(private val db: Database) {
    private val writes = Any()

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(db) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = synchronized(writes) { transaction(db) { block() } }

    /** The tables a database holds, recorded as [version] under [name]. */
    class Schema(val version: Int, val tables: List<Table>, val name: String)

    // The version each schema was last opened with.
    private object Versions : Table("schema_versions") {
        val name = varchar("name", 100)
        val version = integer("version")
        override val primaryKey = PrimaryKey(name)
    }

    companion object {
        /** Opens or creates [file] with the missing tables and columns of [schema]. */
        fun open(file: Path, schema: Schema): SqliteDatabase {
            file.toAbsolutePath().parent?.let(Files::createDirectories)
            val db = Database.connect(
                url = "jdbc:sqlite:$file",
                driver = "org.sqlite.JDBC",
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            return SqliteDatabase(db).apply {
                write {
                    val tables = (schema.tables + Versions).toTypedArray()
                    SchemaUtils.create(*tables)
                    SchemaUtils.addMissingColumnsStatements(*tables).forEach { exec(it) }
                    Versions.upsert {
                        it[name] = schema.name
                        it[version] = schema.version
                    }
                }
            }
        }
    }
}
