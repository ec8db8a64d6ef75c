package com.altatix.codemap.health

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * A ruling on one health card. Keyed by workspace and the card it answers for, and stamped with the
 * evidence it was made against.
 */
object HealthRulingsTable : Table("codemap_health_rulings") {
    val workspace = varchar("workspace", 1024)
    val card = varchar("card", 512)
    val verdict = varchar("verdict", 20)
    val note = text("note").nullable()
    val file = varchar("file", 1024).nullable()
    val line = integer("line").nullable()
    val evidence = varchar("evidence", 64)
    val decidedBy = varchar("decided_by", 200).nullable()
    val decidedAt = long("decided_at")
    /**
     * At most one ruling exists per card within a workspace, so a new ruling for the same card
     * must take the place of the old one.
     */
    override val primaryKey = PrimaryKey(workspace, card)
}
