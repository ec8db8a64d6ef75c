package com.altatix.codemap.health.catalog

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.health.Stage
import com.altatix.codemap.health.probe.Probe

/**
 * A guardrail is a capability the project declares. Each entry is applicability metadata plus
 * the probes in [configured] that show whether it is set up. [add] is guidance per stage.
 */
data class Guardrail(
    val id: String,
    val ecosystem: Ecosystem,
    val layer: HealthLayerKind,
    val title: String,
    val prevents: String,
    val configured: List<Probe> = emptyList(),
    val ci: CiMatch? = null,
    /** Stage -> snippet/commands, keyed by stage. */
    val add: Map<Stage, String> = emptyMap(),
    /** Project kinds this applies to. `null` means every kind. */
    val kinds: Set<String>? = null,
    /** Stack ids, any of which the project must have. Empty means always. */
    val stack: Set<String> = emptySet(),
    /** Roles, any of which the project must have. Empty means always. */
    val roles: Set<String> = emptySet(),
    /** Applies only to a project with history. */
    val history: Boolean = false,
    /** Rough effort estimate. */
    val effort: Int = 1,
) {
    /** The top reached stage: `required` when [ci] is set, `configured` otherwise. */
    val top: Stage
        get() = if (ci != null) Stage.REQUIRED else Stage.CONFIGURED

    /** Whether this guardrail should be evaluated for [at] at all. */
    fun applies(at: ProjectFiles): Boolean {
        // A null kinds set matches every kind, but an empty set matches none, unlike stack and
        // roles, where empty means always.
        if (kinds != null && at.kind !in kinds) return false
        // Any one shared stack id is enough: {a, b} against a project stack of {b} passes.
        if (stack.isNotEmpty() && stack.none { it in at.stack }) return false
        if (roles.isNotEmpty() && roles.none { it in at.roles }) return false
        // Only the presence of history is checked, not its contents.
        if (history && at.history == null) return false
        // The filters are ANDed, so a project must pass every non-empty one.
        return true
    }
}
