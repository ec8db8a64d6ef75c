package com.altatix.codemap.overview

internal object WebsiteFindClosure2x1 : (Int, Int) -> Int {

    override operator fun invoke(p1: Int, p2: Int): Int {
        return p1 + p2
    }
}
