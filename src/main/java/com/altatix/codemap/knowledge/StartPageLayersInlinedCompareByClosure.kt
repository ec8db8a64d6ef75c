/*
 * Sorts layer names not in StartPage.LAST ahead of names in it. Two names on the same side compare
 * equal, which leaves their order to any later comparator.
 */
package com.altatix.codemap.knowledge

internal class StartPageLayersInlinedCompareByClosure : Comparator<String> {
    override fun compare(a: String, b: String) = compareValues(
        if (StartPage.LAST.contains(a)) 1 else 0,
        if (StartPage.LAST.contains(b)) 1 else 0,
    )
}
