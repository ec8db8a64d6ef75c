package com.altatix.codemap.overview.read

/**
 * All readers, in order, their part names and a lookup by part.
 */
object OverviewReaders {
    /**
     * This order is the order of PARTS. Since of returns the first match, part names must stay
     * unique.
     */
    val ALL: List<OverviewReader> = listOf(ProductReader(), DocsReader(), GuidesReader(), ArchitectureReader(), OperationsReader(), UseCasesReader())

    val PARTS: List<String> = ALL.map { it.part }

    /**
     * Null for an unknown part name.
     */
    fun of(part: String): OverviewReader? = ALL.firstOrNull { it.part == part }
}
