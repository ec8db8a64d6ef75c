package com.altatix.codemap.overview.fact

/**
 * The key of one fact that a collector finds and others may read.
 *
 * [id] names the fact in the collectors' timings and in error messages.
 */
class FactKey<T : Any>(val id: String) {
    /**
     * No equals is defined, so keys match by identity. Two keys with the same id are different
     * facts.
     */
    override fun toString(): String = id
}
