package com.altatix.codemap.health

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.catalog.Guardrail

/**
 * Builds the card for one guardrail in one project. The stage is CI when a workflow step of this
 * project runs it, configured when one of its probes finds it set up, and absent otherwise.
 */
object GuardrailJudge {

  const val GUARDRAIL = "guardrail"

  fun judge(guardrail: Guardrail, at: ProjectFiles): HealthCard {
    // Probes are tried in order and the first that finds something wins.
    val configured = guardrail.configured.firstNotNullOfOrNull { it.find(at) }
    // Only a CI run about this project's folder that matches the guardrail counts.
    val ran = guardrail.ci?.let { spec -> at.runs.firstOrNull { it.about(at.dir) && spec.matches(it) } }
    // A CI run outranks configuration, even when no probe found any setup.
    val stage = when {
      ran != null -> Stage.CI
      configured != null -> Stage.CONFIGURED
      else -> Stage.ABSENT
    }
    val evidence = buildList {
      configured?.let { add(it) }
      ran?.let { add(HealthEvidence(it.file, it.line, "`${it.written}` in ${it.workflow} · ${it.job}")) }
      // When nothing was found, show each place that was looked, each absent.
      if (isEmpty()) {
        guardrail.configured.forEach { probe ->
          probe.looked(at).distinct()
            .forEach { path -> add(HealthEvidence(path, null, probe.looksFor, false)) }
        }
        guardrail.ci?.let { add(HealthEvidence(".github/workflows/", null, "a CI step that runs it before a change lands", false)) }
      }
    }.distinctBy { Triple(it.file, it.line, it.text) }
    return card(guardrail, at.id, stage, evidence)
  }

  /** The card for a guardrail at a given stage. */
  fun card(
    guardrail: Guardrail,
    project: String,
    stage: Stage,
    evidence: List<HealthEvidence>,
  ): HealthCard {
    val top = guardrail.top
    // The next goal is capped by the highest stage this stack can reach.
    val knowable = Stage.knowable(top)
    val next = stage.next(knowable)
    // The step that moves it: exact for the next stage, else the first later stage that has one.
    val add = next?.let { guardrail.add[it] ?: guardrail.add.entries.firstOrNull { e -> e.key > stage }?.value }
    return HealthCard(
      id = "${guardrail.id}@$project",
      kind = GUARDRAIL,
      layer = guardrail.layer.id,
      project = project,
      title = guardrail.title,
      prevents = guardrail.prevents,
      stage = stage.id,
      top = top.id,
      value = value(stage, top),
      evidence = evidence,
      add = add,
      next = next?.id,
    )
  }

  /** Where it stands as a share of where it could stand here, kept between 0 and 1. */
  fun value(stage: Stage, top: Stage): Double {
    // A stage past the knowable cap counts as the cap.
    val reachable = minOf(stage, Stage.knowable(top))
    return (reachable.value / Stage.knowable(top).value).coerceIn(0.0, 1.0)
  }
}
