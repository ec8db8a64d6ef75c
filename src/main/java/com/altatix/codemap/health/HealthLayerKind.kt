package com.altatix.codemap.health

/** A band of defences, with its weight in how healthy a project is. */
enum class HealthLayerKind(val id: String, val title: String, val weight: Int) {
  /**
   * The weights add up to 100, so each is a percentage share.
   */
  CODEBASE("codebase", "Codebase", 25),
  STATIC("static", "Static analysis", 25),
  VERIFICATION("verification", "Verification", 30),
  PROSE("prose", "Prose", 10),
  REVIEW("review", "Human review", 10),
}
