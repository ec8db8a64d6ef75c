/*
 * Orders map entries by ascending integer key, ignoring their values.
 */
package com.altatix.codemap.insight

class TourNarratorReadingOrderSectionInlinedSortedByClosure : Comparator<Map.Entry<Int, *>> {
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int = a.key compareTo b.key
}
