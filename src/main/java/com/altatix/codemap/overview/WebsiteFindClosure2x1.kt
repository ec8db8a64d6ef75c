/*
 * Function object that adds added to old, so 3 and 4 give 7.
 */
package com.altatix.codemap.overview

internal object WebsiteFindClosure2x1 : (Int, Int) -> Int {

    override operator fun invoke(old: Int, added: Int): Int {
        return old + added
    }
}
