package com.altatix.codemap.overview.fact

/**
 * Finds one fact about an open folder.
 *
 * A collector may read facts that other collectors found. It names them in
 * [needs], and [Collectors] runs those first.
 *
 * @param T the type of the fact this collector finds.
 */
interface Collector<T : Any> {
    /** The key of the fact this collector finds. */
    val provides: FactKey<T>

    /** Finds the fact in [folder], reading what other collectors found from [facts]. */
    fun collect(folder: OpenFolder, facts: Facts): T

    /** The facts this reads from other collectors; none by default. */
    val needs: Set<FactKey<*>> get() = emptySet()
}
