package com.altatix.codemap.knowledge

/**
 * Where a summary entry came from. Only [AI] entries may be replaced; any other origin protects
 * its entry from being replaced.
 */
object EntryOrigin {
    /**
     * Any other string, including an unknown origin, makes its entry non-replaceable.
     */
    const val AI = "ai"
    const val STRUCTURAL = "structural"
    const val PERSON = "person"
    const val READ = "read"
    const val EDITED = "edited"

    /** Whether an entry carrying this origin may be replaced. */
    fun replaceable(origin: String): Boolean = origin == AI
}
