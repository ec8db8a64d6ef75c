package com.altatix.codemap.health

/** Rulings in card order, so the same rulings always give the same key. */
internal class HealthServiceComputedInlinedSortedByClosure : Comparator<StoredRuling> {
    override fun compare(a: StoredRuling, b: StoredRuling): Int = compareValues(a.card, b.card)
}
