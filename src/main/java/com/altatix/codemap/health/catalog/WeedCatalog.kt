package com.altatix.codemap.health.catalog

import com.altatix.codemap.health.probe.LanguagePacks

/**
 * Aggregates the weeds from every language pack's catalog file.
 */
object WeedCatalog {
    /**
     * Every catalog file is read once, on first access.
     */
    val ALL: List<Weed> by lazy { LanguagePacks.ALL.flatMap { CatalogFile.read(it).weeds } }

    /**
     * Tags match exactly; multi-language weeds appear under each.
     */
    fun of(language: String): List<Weed> = ALL.filter { language in it.languages }
}
