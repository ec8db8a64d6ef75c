package com.altatix.codemap

/** Files by category: code first, tests last, everything else in between. */
class DefaultCodeMapManagerFilesInlinedCompareByClosure : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int = compareValues(rank(a), rank(b))

    /**
     * Exact, case-sensitive match; any other category ranks 1, between code and tests.
     */
    private fun rank(file: MapFile): Int =
        when (file.category) {
            "code" -> 0
            "test" -> 2
            else -> 1
        }
}
