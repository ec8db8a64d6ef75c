package com.altatix.codemap.knowledge

internal class StartPageLayersInlinedThenByClosure(
    private val previous: Comparator<String>,
    private val named: Boolean,
    private val score: HashMap<String, Int>
) : Comparator<String> {
    /**
     * Key applies only on a tie from previous; in named mode, score 5 precedes score 2, since -5 <
     * -2.
     */
    override fun compare(a: String, b: String): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(key(a), key(b))
    }

    // Named mode sorts by descending score; otherwise by position in ORDER, unknown layers last.
    private fun key(name: String) = if (named) -(score[name] ?: 0) else (StartPage.ORDER.indexOf(name).takeIf { it >= 0 }
        ?: StartPage.ORDER.size)
}
