package com.altatix.codemap.health.catalog

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.LanguagePacks

/**
 * Aggregates the guardrails from every language pack's catalog file.
 */
object GuardrailCatalog {
    val ALL: List<Guardrail> by lazy { LanguagePacks.ALL.flatMap { CatalogFile.read(it).guardrails } }

    fun of(ecosystem: Ecosystem): List<Guardrail> = ALL.filter { it.ecosystem == ecosystem }
}
