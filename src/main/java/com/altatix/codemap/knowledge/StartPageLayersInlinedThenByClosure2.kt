/*
 * Breaks ties left by the previous comparator. In named mode every name gets key 0, so the tie
 * stays. Otherwise names with a higher score sort first.
 */
package com.altatix.codemap.knowledge

internal class StartPageLayersInlinedThenByClosure2(
    private val previous: Comparator<String>,
    private val named: Boolean,
    private val score: HashMap<String, Int>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(key(a), key(b))
    }

    /**
     * Names missing from score count as 0. For example, scores 5 and 2 give keys -5 and -2, so the
     * name with 5 sorts first.
     */
    private fun key(name: String) = if (named) 0 else -(score[name] ?: 0)
}
