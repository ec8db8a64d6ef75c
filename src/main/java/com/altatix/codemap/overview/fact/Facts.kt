package com.altatix.codemap.overview.fact

/**
 * Everything the collectors have found about an open folder so far, one
 * finding per key.
 *
 * [get] returns the type the key carries.
 */
class Facts(private val found: Map<FactKey<*>, Any>) {

    /** The finding under [key]; throws when no collector provided it. */
    fun <T : Any> get(key: FactKey<T>): T =
        find(key) ?: error("No collector provided the fact \"${key.id}\".")

    /** The finding under [key], or null when there is none. */
    fun <T : Any> find(key: FactKey<T>): T? {
        // The cast is not checked here. with() only ever stores a value of the key's own type
        // under that key.
        @Suppress("UNCHECKED_CAST")
        return found[key] as T?
    }

    /** Whether [key] has been found. */
    fun has(key: FactKey<*>): Boolean = key in found

    /** These facts with [value] added under [key]. */
    fun <T : Any> with(key: FactKey<T>, value: T): Facts = Facts(found + (key to value))

    /**
     * NONE can be shared because with() builds a new map and never changes this one.
     */
    companion object {
        /** No facts at all. */
        val NONE: Facts = Facts(emptyMap())
    }
}
